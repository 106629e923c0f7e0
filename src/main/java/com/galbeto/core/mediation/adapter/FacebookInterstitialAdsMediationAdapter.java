/*
 * Bridges a Facebook interstitial to the mediation base. init stores the context, activity,
 * provider unit and base. loadAd creates a fresh InterstitialAd for the unit's block id with this
 * object as its listener. The SDK callbacks then pass load success, errors, display, impression,
 * dismissal and clicks to the base. init must run before loadAd, because loadAd reads the activity
 * and provider unit without a check. Every callback except error logging returns early when no
 * base is set.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

/**
 * Wraps one Facebook interstitial. The base checks isAdLoaded() and shows it; its load and show events go to the
 * mediation base, and "opened"/"closed" to the page.
 */
public class FacebookInterstitialAdsMediationAdapter implements AdsMediationAdapter, InterstitialAdListener {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private InterstitialAd mInterstitialAd;

    /**
     * The interstitial while it is loaded and not yet shown, otherwise null.
     */
    @Override
    public InterstitialAd getAd() {
        // Returns null both before any load and once the SDK reports the ad as no longer loaded,
        // so callers can treat a non-null result as the ready signal.
        return mInterstitialAd != null && mInterstitialAd.isAdLoaded() ? mInterstitialAd : null;
    }

    @Override
    public Object getAd(String key) {
        // The key is ignored because this adapter holds only one interstitial.
        return getAd();
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        // Each call replaces the previous InterstitialAd reference; nothing in this method
        // destroys the old object.
        mInterstitialAd = new InterstitialAd(mActivity, mProviderUnit.getBlockId());
        mInterstitialAd.loadAd(mInterstitialAd.buildLoadAdConfig().withAdListener(this).build());
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase adsMediationBase) {
        mMediationContext = adsMediationBase;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    @Override
    public void init() {
        if (mContext != null &&
                mActivity != null &&
                mProviderUnit != null &&
                mMediationContext != null) {
            // Re-applies the stored values, so this overload does nothing unless the four-argument
            // init has already run with non-null arguments.
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mMediationContext == null) return;
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The error is logged before the base check, so it reaches the metrics helper even when no
        // base is set.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, adError.getErrorMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        if (mMediationContext == null) return;
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        if (mMediationContext == null) return;
        // The SDK impression callback is what marks the interstitial as watched;
        // onInterstitialDisplayed only reports shown.
        mMediationContext.onWatched();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (mMediationContext == null) return;
        mMediationContext.onClose();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }
}
