/*
 * Adapts one Yandex interstitial to the mediation contract. init(...) stores the context,
 * activity, unit and base; loadAd then builds a fresh InterstitialAd for the unit's block id, with
 * this object as its listener, and the SDK's callbacks are forwarded to the base. init(...) must
 * run before loadAd, because loadAd reads mActivity and mProviderUnit without checks. Every
 * callback returns early when no base was given, except that load failures are still logged.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

/**
 * Wraps one Yandex interstitial. The base shows it with show(); its load and show events go to the mediation
 * base, and "opened"/"closed" to the page.
 */
public class YandexInterstitialAdsMediationAdapter implements AdsMediationAdapter, InterstitialAdEventListener {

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
        // The ready state is asked of the SDK object on each call rather than kept in a flag here,
        // so a missing ad and an ad still loading both give null.
        return mInterstitialAd != null && mInterstitialAd.isLoaded() ? mInterstitialAd : null;
    }

    @Override
    public Object getAd(String key) {
        return getAd();
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        // Each call replaces the previous InterstitialAd with a new one, and the listener is
        // attached before loadAd so that the load result reaches this adapter.
        mInterstitialAd = new InterstitialAd(mActivity);
        // The block id names the Yandex ad unit; mProviderUnit is dereferenced here, which is why
        // init(...) has to come first.
        mInterstitialAd.setAdUnitId(mProviderUnit.getBlockId());
        mInterstitialAd.setInterstitialAdEventListener(this);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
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
        // The full init runs again only when all four values are set, so calling init() before the
        // first init(...) does nothing.
        if (mContext != null &&
                mActivity != null &&
                mProviderUnit != null &&
                mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void onAdLoaded() {
        if (mMediationContext == null) return;
        // The provider title and block id tell the base which network and unit filled the place.
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        // Logging comes before the null check, so load failures are reported even without a base;
        // it does need mProviderUnit to be set.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getDescription());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdShown() {
        if (mMediationContext == null) return;
        mMediationContext.onShown();
        // The page is told "opened" under the place's name after the base has recorded the show;
        // sendEvent moves this to the main thread when needed.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onImpression(ImpressionData impressionData) {
        if (mMediationContext == null) return;
        // For this adapter the impression counts as watched, and this is its only call to
        // onWatched.
        mMediationContext.onWatched();
    }

    @Override
    public void onAdDismissed() {
        if (mMediationContext == null) return;
        mMediationContext.onClose();
        // "closed" follows onClose in the same order as "opened" follows onShown, so the page sees
        // the base's state already updated.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) return;
        // true is passed as includePrecision for every click from this adapter.
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }
}
