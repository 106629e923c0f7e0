// Stand-in for the Bigo Ads SDK: loads interstitial ads. A non-blank slot id gives an ad built from that id; a blank
// or null one fails. The result is posted to the main looper.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

public class InterstitialAdLoader {
    private final AdLoadListener<InterstitialAd> mListener;

    private InterstitialAdLoader(AdLoadListener<InterstitialAd> listener) {
        mListener = listener;
    }

    public void loadAd(InterstitialAdRequest request) {
        final String slotId = request.mSlotId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) return;
            if (slotId == null || slotId.trim().isEmpty()) {
                mListener.onError(new AdError(AdError.ERROR_CODE_INVALID_REQUEST, "Slot id is empty"));
                return;
            }
            mListener.onAdLoaded(new InterstitialAd(slotId));
        });
    }

    public static class Builder {
        private AdLoadListener<InterstitialAd> mListener;

        public Builder withAdLoadListener(AdLoadListener<InterstitialAd> listener) {
            mListener = listener;
            return this;
        }

        public InterstitialAdLoader build() {
            return new InterstitialAdLoader(mListener);
        }
    }
}
