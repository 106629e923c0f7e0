// Stand-in for the Bigo Ads SDK: loads native ads. A non-blank slot id gives an ad built from that id; a blank
// or null one fails. The result is posted to the main looper.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

public class NativeAdLoader {
    private final AdLoadListener<NativeAd> mListener;

    private NativeAdLoader(AdLoadListener<NativeAd> listener) {
        mListener = listener;
    }

    public void loadAd(NativeAdRequest request) {
        final String slotId = request.mSlotId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) return;
            if (slotId == null || slotId.trim().isEmpty()) {
                mListener.onError(new AdError(AdError.ERROR_CODE_INVALID_REQUEST, "Slot id is empty"));
                return;
            }
            // Any non-blank slot id gives a loaded ad here without a network request, unlike the
            // real SDK, which fetches ads from its servers.
            mListener.onAdLoaded(new NativeAd(slotId));
        });
    }

    public static class Builder {
        private AdLoadListener<NativeAd> mListener;

        public Builder withAdLoadListener(AdLoadListener<NativeAd> listener) {
            mListener = listener;
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(mListener);
        }
    }
}
