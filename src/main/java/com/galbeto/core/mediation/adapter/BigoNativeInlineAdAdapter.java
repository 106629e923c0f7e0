/*
 * A fresh NativeAdLoader is built on each loadAd, with this instance as its load listener. On
 * success the instance also becomes the ad's interaction listener, so impressions and clicks come
 * back here and go to the mediation base. There is no per-place map: the instance holds one ad,
 * which isLoaded hides while a reload is running. Load failures end the load in the base, while
 * errors after loading are only logged.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.NativeAd;
import sg.bigo.ads.api.NativeAdLoader;
import sg.bigo.ads.api.NativeAdRequest;

/**
 * Loads one Bigo native ad for an inline place; a new instance is made each time the place picks this
 * provider. InlineBigoNativeViewHolder binds it.
 */
public class BigoNativeInlineAdAdapter implements AdsMediationAdapter, AdLoadListener<NativeAd>, AdInteractionListener {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    private boolean isLoaded = false;

    @Override
    public NativeAd getAd() {
        // Null from the start of loadAd until onAdLoaded stores the new ad.
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public Object getAd(String key) {
        // The key is ignored: this instance serves a single place.
        return getAd();
    }

    @Override
    public void loadAd() {
        // Cleared before the request so a previous ad is not handed out during the reload.
        isLoaded = false;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        NativeAdLoader loader = new NativeAdLoader.Builder().withAdLoadListener(this).build();
        // Requests the slot named by the unit's block id; mProviderUnit must be set by init first.
        loader.loadAd(new NativeAdRequest.Builder().withSlotId(mProviderUnit.getBlockId()).build());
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
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void onAdLoaded(NativeAd ad) {
        isLoaded = true;
        mNativeAd = ad;
        // Attached at load time so later impressions and clicks reach this instance.
        ad.setAdInteractionListener(this);
        if (mMediationContext == null) return;
        // Reports the unit's configured title as the network, together with its block id.
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onError(AdError error) {
        // The failure is logged with the provider unit, then passed to the base as onErrorLoad.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdError(AdError error) {
        // Only logged; the base's state is not changed.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
    }

    @Override
    public void onAdImpression() {
        // The inline place reports displayed and watched itself when it shows the view.
        if (mMediationContext == null) return;
        mMediationContext.onShown();
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) return;
        // Reports the click with the unit's title and block id.
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
    }
}
