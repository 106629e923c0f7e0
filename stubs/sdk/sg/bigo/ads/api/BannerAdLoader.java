// Stand-in for the Bigo Ads SDK: loads banner ads. A non-blank slot id gives a banner built from that id; a blank
// or null one fails, and so does any load before BigoAdSdk.initialize (the banner view needs its context). The
// result is posted to the main looper.
package sg.bigo.ads.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sg.bigo.ads.BigoAdSdk;

public class BannerAdLoader {
    private final AdLoadListener<BannerAd> mListener;

    private BannerAdLoader(AdLoadListener<BannerAd> listener) {
        mListener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        final String slotId = request.mSlotId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) return;
            Context context = BigoAdSdk.getContext();
            if (context == null) {
                mListener.onError(new AdError(AdError.ERROR_CODE_UNINITIALIZED, "SDK is not initialized"));
                return;
            }
            if (slotId == null || slotId.trim().isEmpty()) {
                mListener.onError(new AdError(AdError.ERROR_CODE_INVALID_REQUEST, "Slot id is empty"));
                return;
            }
            mListener.onAdLoaded(new BannerAd(context, slotId));
        });
    }

    public static class Builder {
        private AdLoadListener<BannerAd> mListener;

        public Builder withAdLoadListener(AdLoadListener<BannerAd> listener) {
            mListener = listener;
            return this;
        }

        public BannerAdLoader build() {
            return new BannerAdLoader(mListener);
        }
    }
}
