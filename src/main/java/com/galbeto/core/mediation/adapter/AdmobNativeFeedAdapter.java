/*
 * Each loadAd builds a new AdLoader for the unit's block id and registers this object as its
 * AdListener, so load, failure and click events arrive here. The native-ad callback keeps the ad,
 * works out which network served it, and files it in ads under the current place id, where
 * getAd(String) finds it. The fields from init are read when the callbacks run. mContext and
 * mProviderUnit must be set before loadAd, or building the loader fails.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.AdmobPaidEventsHelper;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;

/**
 * Adapter for AdMob native ads shown as feed cards (AdmobNativeCard binds the ad). The twin of
 * MaxNativeFeedAdapter: it keeps the last loaded ad per place id, and the paid event of the card's
 * impression reports shown and watched.
 */
public class AdmobNativeFeedAdapter extends AdListener implements AdsMediationAdapter {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    private boolean isLoaded = false;
    private String providerTitle;

    /**
     * Maps each place id, as text, to the last native ad loaded for it; a later load for the same
     * place replaces the entry, and nothing here removes entries.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    @Override
    public void init() {
        // Re-applies the stored values only when an earlier init set all four.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase adsMediationBase) {
        mMediationContext = adsMediationBase;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    @Override
    public void loadAd() {
        // Cleared first so getAd returns null until this request's ad arrives.
        isLoaded = false;
        // onStartLoad is called before the request is built, so the base sees the start even if
        // the request fails at once.
        if (mMediationContext != null) mMediationContext.onStartLoad();

        AdLoader adLoader = new AdLoader.Builder(mContext, mProviderUnit.getBlockId())
                .forNativeAd(nativeAd -> {
                    isLoaded = true;
                    mNativeAd = nativeAd;
                    // The adapter class name in the response names the network that served a
                    // mediated ad; without it the unit's configured title is used. For example, a
                    // name containing "applovin" gives "AppLovin".
                    providerTitle = nativeAd.getResponseInfo() != null && nativeAd.getResponseInfo().getMediationAdapterClassName() != null
                            ? AdmobPaidEventsHelper.getNetworkNameByAdapter(nativeAd.getResponseInfo().getMediationAdapterClassName())
                            : mProviderUnit.getProviderTitle();
                    if (mMediationContext != null) {
                        // Without a mediation base the ad is held only in mNativeAd, and
                        // getAd(String) will not find it.
                        ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
                    }
                    // The card's impression drives the reporting, as the revenue callback does for
                    // MaxNativeFeedAdapter.
                    nativeAd.setOnPaidEventListener(adValue -> {
                        // Precision and revenue are written to the unit between onShown and
                        // onWatched, so they are in place when onWatched is called.
                        if (mMediationContext == null) return;
                        mMediationContext.onShown();
                        mProviderUnit.setPredicatedPrecision(AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType()));
                        mProviderUnit.setPredicatedRevenue(String.valueOf(AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros())));
                        mMediationContext.onWatched();
                    });
                })
                .withAdListener(this)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public NativeAd getAd() {
        // isLoaded is false from the start of each loadAd until its ad arrives, so an older ad is
        // hidden while a reload runs.
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public Object getAd(String key) {
        return ads.get(key);
    }

    @Override
    public void onAdLoaded() {
        if (mMediationContext == null) return;
        // Reports the network title worked out in the native-ad callback, together with the unit's
        // block id.
        mMediationContext.onSuccessLoad(providerTitle, mProviderUnit.getBlockId());
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        if (loadAdError != null) {
            // The error is logged even with no mediation base; the base is told only when one is
            // set.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, loadAdError.getMessage());
        }
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) return;
        // Every click passes true as the third argument.
        mMediationContext.onClicked(providerTitle, mProviderUnit.getBlockId(), true);
    }
}
