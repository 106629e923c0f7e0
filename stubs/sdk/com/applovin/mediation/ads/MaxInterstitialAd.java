// Stand-in for the AppLovin MAX SDK: an interstitial. loadAd succeeds for a non-blank unit id and fails
// for a blank one; showAd on a ready ad reports displayed, the revenue and hidden, on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * The activity and placement arguments are ignored here, and showAd reports displayed and hidden
 * at once, unlike the real MAX interstitial, which uses both and reports hidden only when the user
 * closes the ad.
 */
public class MaxInterstitialAd {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mAd;
    private boolean mReady;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        mAdUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void loadAd() {
        mMainHandler.post(() -> {
            if (mAdUnitId == null || mAdUnitId.trim().isEmpty()) {
                mReady = false;
                if (mListener != null) mListener.onAdLoadFailed(mAdUnitId, MaxError.forBlankUnit());
                return;
            }
            mAd = new MaxAd(mAdUnitId, MaxAdFormat.INTERSTITIAL);
            mReady = true;
            if (mListener != null) mListener.onAdLoaded(mAd);
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd() {
        showAd(null);
    }

    public void showAd(String placement) {
        final MaxAd ad = mAd;
        final boolean ready = mReady;
        mReady = false;
        mMainHandler.post(() -> {
            if (mListener == null) return;
            if (!ready) {
                mListener.onAdDisplayFailed(ad, new MaxError(-24, "The ad is not ready"));
                return;
            }
            mListener.onAdDisplayed(ad);
            if (mRevenueListener != null) mRevenueListener.onAdRevenuePaid(ad);
            mListener.onAdHidden(ad);
        });
    }
}
