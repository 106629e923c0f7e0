// Stand-in for the Bigo Ads SDK: a loaded interstitial. show() reports opened and impression, then closed, to
// the interaction listener on the main looper. An ad expires once shown, or an hour after loading.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class InterstitialAd {
    private static final long EXPIRY_MS = 60 * 60 * 1000;

    private final String mSlotId;
    private final long mLoadedAt = SystemClock.elapsedRealtime();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdInteractionListener mListener;
    private boolean mUsed;

    InterstitialAd(String slotId) {
        mSlotId = slotId;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        mListener = listener;
    }

    public boolean isExpired() {
        return mUsed || SystemClock.elapsedRealtime() - mLoadedAt > EXPIRY_MS;
    }

    public void show() {
        if (isExpired()) {
            mMainHandler.post(() -> {
                if (mListener != null) mListener.onAdError(new AdError(AdError.ERROR_CODE_INVALID_REQUEST, "Ad " + mSlotId + " is expired"));
            });
            return;
        }
        mUsed = true;
        mMainHandler.post(() -> {
            if (mListener == null) return;
            mListener.onAdOpened();
            mListener.onAdImpression();
        });
        // Closed follows at once, while the SDK reports it only when the user dismisses the
        // full-screen ad.
        mMainHandler.post(() -> {
            if (mListener != null) mListener.onAdClosed();
        });
    }
}
