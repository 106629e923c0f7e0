/*
 * Bridges a MAX interstitial to the mediation base. loadAd notifies the base, creates a new
 * MaxInterstitialAd for the unit's block id, registers this object for ad and revenue callbacks,
 * and starts the load. Display and hide report shown and close to the base and broadcast "opened"
 * and "closed" through AdMediationProvider under the place name. A display failure counts both as
 * a display failure and as a load error. Paid revenue is stored on the provider unit and marks the
 * ad as watched.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

/**
 * Wraps one MAX interstitial. The base shows it with isReady()/showAd(); its callbacks report the load
 * and show lifecycle, and the revenue callback stores the revenue on the provider unit.
 */
public class MaxInterstitialAdsMediationAdapter implements AdsMediationAdapter, MaxAdListener, MaxAdRevenueListener {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private MaxInterstitialAd mInterstitialAd;

    @Override
    public MaxInterstitialAd getAd() {
        // Returns the object even before it has loaded or after a failed load, so callers must
        // check readiness themselves.
        return mInterstitialAd;
    }

    @Override
    public Object getAd(String key) {
        // The key is ignored; there is only one interstitial per adapter.
        return mInterstitialAd;
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase adsMediationBase) {
        mMediationContext = adsMediationBase;
        mProviderUnit = providerUnit;
        mActivity = activity;
        mContext = context;
    }

    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            // Re-applies the stored values, so this overload does nothing until the four-argument
            // init has run with non-null arguments.
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // Each load makes a new object, and the previous reference is dropped without destroy.
        mInterstitialAd = new MaxInterstitialAd(mProviderUnit.getBlockId(), mActivity);
        mInterstitialAd.setListener(this);
        mInterstitialAd.setRevenueListener(this);
        mInterstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (mMediationContext == null) return;
        // The base receives the name and placement of the network that filled the ad inside MAX,
        // not the provider unit's own values.
        mMediationContext.onSuccessLoad(ad.getNetworkName(), ad.getNetworkPlacement());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // The error is logged before the base check, so it is recorded even when no base is set.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        // Reported as a display failure and then as a load error, like the AdMob interstitial.
        mMediationContext.onDisplayFailed();
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onClose();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(ad.getNetworkName(), ad.getNetworkPlacement(), true);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // The revenue double becomes text through String.valueOf before it is stored; the
        // precision is stored as given.
        mProviderUnit.setPredicatedRevenue(String.valueOf(ad.getRevenue()));
        mProviderUnit.setPredicatedPrecision(ad.getRevenuePrecision());
        // Unlike the banner adapter, paid revenue here means watched, while shown comes from
        // onAdDisplayed.
        if (mMediationContext != null) mMediationContext.onWatched();
    }
}
