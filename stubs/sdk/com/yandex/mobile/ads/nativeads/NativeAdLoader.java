// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): loads native ads. A non-blank ad unit id gives an ad
// built from that id; a blank or null one fails. The result is posted to the main looper.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestError;

public class NativeAdLoader {
    private NativeAdLoadListener mListener;

    public NativeAdLoader(Context context) {
    }

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        mListener = listener;
    }

    public void loadAd(NativeAdRequestConfiguration configuration) {
        final String adUnitId = configuration.mAdUnitId;
        // Nothing is fetched, while the SDK requests the ad over the network, where it can take
        // longer or fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) return;
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                mListener.onAdFailedToLoad(new AdRequestError(AdRequestError.INVALID_REQUEST, "Ad unit id is empty"));
                return;
            }
            mListener.onAdLoaded(new NativeAd(adUnitId));
        });
    }
}
