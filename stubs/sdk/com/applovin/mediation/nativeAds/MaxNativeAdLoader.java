// Stand-in for the AppLovin MAX SDK: loads a native ad into a MaxNativeAdView. A non-blank unit id
// succeeds, a blank one fails; callbacks arrive on the main looper.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * Makes no network request, unlike the MAX SDK, whose loader fetches an ad from its servers; the
 * context is ignored, and only the last loaded ad can be destroyed, which releases its view.
 */
public class MaxNativeAdLoader {
    private final String mAdUnitId;
    private MaxAdRevenueListener mRevenueListener;
    private MaxNativeAdListener mNativeAdListener;
    private MaxAd mLoadedAd;
    private MaxNativeAdView mLoadedView;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        mAdUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        mNativeAdListener = listener;
    }

    public void loadAd(MaxNativeAdView nativeAdView) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxNativeAdListener listener = mNativeAdListener != null ? mNativeAdListener : new MaxNativeAdListener() { };
            if (mAdUnitId == null || mAdUnitId.trim().isEmpty()) {
                listener.onNativeAdLoadFailed(mAdUnitId, MaxError.forBlankUnit());
                return;
            }
            MaxAd ad = new MaxAd(mAdUnitId, MaxAdFormat.NATIVE);
            nativeAdView.render(ad, listener, mRevenueListener);
            mLoadedAd = ad;
            mLoadedView = nativeAdView;
            listener.onNativeAdLoaded(nativeAdView, ad);
        });
    }

    public void destroy(MaxAd ad) {
        if (ad != null && ad == mLoadedAd) {
            mLoadedView.release();
            mLoadedAd = null;
            mLoadedView = null;
        }
    }
}
