/*
 * Each loadAd asks Bigo for one native ad for the unit's slot, with this object as the load
 * listener. When the ad arrives, it is kept as the current ad, filed in ads under the place id,
 * and given this object as its interaction listener. The base is then told of the load. After
 * that, impressions count as watched and clicks are reported, while errors after loading are only
 * logged.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

import java.util.HashMap;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.NativeAd;
import sg.bigo.ads.api.NativeAdLoader;
import sg.bigo.ads.api.NativeAdRequest;

/**
 * Loads one Bigo native ad for a full-screen place. The ad is kept under the place id, where the base and
 * BigoNativeAdActivity (through AdMediationProvider.getAdFromPlacement) look it up.
 */
public class BigoNativeAdAdapter implements AdsMediationAdapter, AdLoadListener<NativeAd>, AdInteractionListener {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    private boolean isLoaded = false;

    /**
     * Loaded ads keyed by the place id as text.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    @Override
    public NativeAd getAd() {
        // Null until the current request's ad arrives.
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public Object getAd(String key) {
        return ads.get(key);
    }

    @Override
    public void loadAd() {
        // Reset first so getAd() hides the previous ad during the reload; the ads map keeps its
        // older entry until replaced.
        isLoaded = false;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        NativeAdLoader loader = new NativeAdLoader.Builder().withAdLoadListener(this).build();
        // The slot id is the unit's block id, so init must have set mProviderUnit before this
        // call.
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
        // Routes this ad's impression and click events to this instance.
        ad.setAdInteractionListener(this);
        if (mMediationContext == null) return;
        // Filed before onSuccessLoad so the base can find the ad by place id when it is told;
        // without a base the ad is not filed at all.
        ads.put(String.valueOf(mMediationContext.getPlaceId()), ad);
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onError(AdError error) {
        // A load failure is logged and ends the load in the base.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdError(AdError error) {
        // Errors after loading are only logged and do not change the base's state.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
    }

    @Override
    public void onAdImpression() {
        // The base reports only shown when it opens the ad screen, so the impression is the watch.
        if (mMediationContext == null) return;
        mMediationContext.onWatched();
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
