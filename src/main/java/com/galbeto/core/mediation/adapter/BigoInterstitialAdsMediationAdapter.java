/*
 * loadAd clears any previous ad, tells the base the load has started and asks Bigo for the unit's
 * slot. onAdLoaded stores the ad and attaches this object as its interaction listener, so show
 * events come back here. Opening reports onShown and then an "opened" status. The impression
 * reports onWatched. Closing reports onClose and then a "closed" status. Load errors become
 * onErrorLoad and show errors become onDisplayFailed, each logged first.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.InterstitialAd;
import sg.bigo.ads.api.InterstitialAdLoader;
import sg.bigo.ads.api.InterstitialAdRequest;

/**
 * Wraps one Bigo interstitial. The base checks isExpired() and shows it; its load and show events go to the
 * mediation base, and "opened"/"closed" to the page.
 */
public class BigoInterstitialAdsMediationAdapter implements AdsMediationAdapter, AdLoadListener<InterstitialAd>, AdInteractionListener {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private InterstitialAd mInterstitialAd;

    @Override
    public InterstitialAd getAd() {
        // There is no loaded flag: null means no ad has arrived yet or a load is running.
        return mInterstitialAd;
    }

    @Override
    public Object getAd(String key) {
        // The key is ignored; the instance holds a single interstitial.
        return mInterstitialAd;
    }

    @Override
    public void loadAd() {
        // Cleared so that no earlier ad is handed out while this request runs.
        mInterstitialAd = null;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        InterstitialAdLoader loader = new InterstitialAdLoader.Builder().withAdLoadListener(this).build();
        // Uses the unit's block id as the Bigo slot id; mProviderUnit must be set by init first.
        loader.loadAd(new InterstitialAdRequest.Builder().withSlotId(mProviderUnit.getBlockId()).build());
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
    public void onAdLoaded(InterstitialAd ad) {
        mInterstitialAd = ad;
        // Attached before the base is told of the load, so no show event can be missed.
        ad.setAdInteractionListener(this);
        if (mMediationContext == null) return;
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onError(AdError error) {
        // Load failures are logged and then end the load in the base.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdError(AdError error) {
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        // Errors after loading mark the display as failed, unlike the inline Bigo adapters, which
        // only log them.
        if (mMediationContext == null) return;
        mMediationContext.onDisplayFailed();
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext == null) return;
        // The base hears onShown before the page receives "opened".
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onAdImpression() {
        if (mMediationContext == null) return;
        // The impression, not the open, counts as the watch.
        mMediationContext.onWatched();
    }

    @Override
    public void onAdClosed() {
        if (mMediationContext == null) return;
        // The base closes its state before the page receives "closed".
        mMediationContext.onClose();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) return;
        // Reports the click with the unit's title and block id.
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }
}
