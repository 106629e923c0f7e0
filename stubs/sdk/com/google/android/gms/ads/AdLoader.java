// Stand-in for the Google Mobile Ads SDK (AdMob): loads native ads. A non-blank unit id gives a NativeAd
// whose assets are derived from the unit id; a blank one fails. Callbacks arrive on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final Context mContext;
    private final String mAdUnitId;
    private final NativeAd.OnNativeAdLoadedListener mNativeAdListener;
    private final AdListener mAdListener;

    private AdLoader(Builder builder) {
        mContext = builder.mContext;
        mAdUnitId = builder.mAdUnitId;
        mNativeAdListener = builder.mNativeAdListener;
        mAdListener = builder.mAdListener;
    }

    /**
     * The request is ignored and nothing goes over the network, whereas the SDK sends the
     * request's targeting with the load.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdUnitId == null || mAdUnitId.trim().isEmpty()) {
                if (mAdListener != null) mAdListener.onAdFailedToLoad(LoadAdError.forBlankUnit());
                return;
            }
            NativeAd nativeAd = new NativeAd(mContext, mAdUnitId, mAdListener);
            if (mNativeAdListener != null) mNativeAdListener.onNativeAdLoaded(nativeAd);
            if (mAdListener != null) mAdListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final Context mContext;
        private final String mAdUnitId;
        private NativeAd.OnNativeAdLoadedListener mNativeAdListener;
        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
            mContext = context;
            mAdUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            mNativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
