// Stand-in for the AppLovin MAX SDK: a rewarded ad, one instance per unit id. loadAd succeeds for a
// non-blank unit id and fails for a blank one; showAd on a ready ad reports displayed, the revenue,
// the reward and hidden, on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is ignored, and every show grants a fixed reward of 1 "coins" with hidden right
 * after, unlike real MAX, which grants the reward set for the unit and reports hidden only when
 * the user closes the ad.
 */
public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> sInstances = new HashMap<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private MaxRewardedAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mAd;
    private boolean mReady;

    private MaxRewardedAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd instance = sInstances.get(adUnitId);
        if (instance == null) {
            instance = new MaxRewardedAd(adUnitId);
            sInstances.put(adUnitId, instance);
        }
        return instance;
    }

    public void setListener(MaxRewardedAdListener listener) {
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
            mAd = new MaxAd(mAdUnitId, MaxAdFormat.REWARDED);
            mReady = true;
            if (mListener != null) mListener.onAdLoaded(mAd);
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd() {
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
            mListener.onUserRewarded(ad, new MaxReward("coins", 1));
            mListener.onAdHidden(ad);
        });
    }
}
