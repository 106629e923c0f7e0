/*
 * Loads AppLovin MAX banner views for the inline places through one lazily created shared
 * instance. loadAd destroys any earlier MaxAdView, builds a new one for the unit's block id on the
 * stored activity, registers this object for ad and revenue callbacks, and starts the load. Load
 * success and clicks report the network name and placement from the MaxAd, not the provider unit's
 * own title and block id. Revenue is written onto the provider unit, and that callback also marks
 * the banner as shown. The display, hide, expand and collapse callbacks do nothing.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

/**
 * Shared adapter for MAX banners in the inline places. Every load builds a new MaxAdView; the revenue
 * callback stores the revenue and reports shown, like MaxNativeInlineBannerAdapter.
 */
public class MaxGraphicBannerAdsMediationAdapter implements AdsMediationAdapter, MaxAdViewAdListener, MaxAdRevenueListener {
    private static MaxGraphicBannerAdsMediationAdapter mInstance;

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private MaxAdView mAdView;
    /**
     * Cleared at the start of each load and set only in onAdLoaded, so a failed load leaves it
     * false.
     */
    private boolean isLoaded = false;

    /**
     * Lazily created shared instance; each init call overwrites its fields.
     */
    public static MaxGraphicBannerAdsMediationAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new MaxGraphicBannerAdsMediationAdapter();
        }
        return mInstance;
    }

    @Override
    public MaxAdView getAd() {
        // Null while a load is pending or after a failed load.
        return isLoaded ? mAdView : null;
    }

    @Override
    public Object getAd(String key) {
        // The key is ignored; every place sees the same single banner.
        return getAd();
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
        isLoaded = false;
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // At most one banner of this adapter is live.
        if (mAdView != null) mAdView.destroy();
        // MaxAdView takes the stored activity and block id, so init must have run before any load.
        mAdView = new MaxAdView(mProviderUnit.getBlockId(), mActivity);
        mAdView.setListener(this);
        mAdView.setRevenueListener(this);
        mAdView.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        isLoaded = true;
        if (mMediationContext == null) return;
        // Passes the name and placement of the network that filled the banner inside MAX.
        mMediationContext.onSuccessLoad(ad.getNetworkName(), ad.getNetworkPlacement());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // The MAX error message is logged even when no base is set.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(ad.getNetworkName(), ad.getNetworkPlacement(), true);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // mProviderUnit is used without a null check, so init must have run. The revenue double is
        // stored as text through String.valueOf: 0.0021 becomes "0.0021".
        mProviderUnit.setPredicatedPrecision(ad.getRevenuePrecision());
        mProviderUnit.setPredicatedRevenue(String.valueOf(ad.getRevenue()));
        // For banners, this paid-revenue callback is the only place that reports shown.
        if (mMediationContext != null) mMediationContext.onShown();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }
}
