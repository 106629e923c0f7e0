/*
 * Loads AppLovin MAX native ads into a fixed inline banner layout behind the mediation adapter
 * interface, and reports each stage to a shared AdsMediationBase callback. init stores the
 * context, activity, provider unit and mediation callback, and loadAd reads them, destroys any
 * previous ad, and starts a new loader. A successful load keeps the view as the current ad and
 * also stores it in a map keyed by place id text. Clicks clear the provider unit's predicted
 * revenue. Paid revenue is stored, logged to Firebase Analytics, and then reported as shown.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.galbeto.core.R;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class MaxNativeInlineBannerAdapter implements AdsMediationAdapter, MaxAdRevenueListener {

    private AdsProviderUnit mProviderUnit;
    private static MaxNativeInlineBannerAdapter mInstance;
    private Context mContext;
    private Activity mActivity;
    private AdsMediationBase mMediationContext;
    private MaxNativeAdView mMaxNativeAdView;
    private MaxAd nativeAd;

    private MaxNativeAdLoader nativeAdLoader;

    /**
     * Holds loaded views keyed by place id text; saveAd and getAd(String) read and write the same
     * map.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    public void saveAd(String key, Object value) {
        ads.put(key, value);
    }

    /**
     * Lazily creates one shared instance on the first call and returns it on every later call.
     */
    public static MaxNativeInlineBannerAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new MaxNativeInlineBannerAdapter();
        }
        return mInstance;
    }

    @Override
    public void init() {
        // Does nothing until the four-argument init has stored non-null values.
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void init(
            final Context context,
            final Activity activity,
            final AdsProviderUnit providerUnit,
            final AdsMediationBase mediation
    ) {
        mMediationContext = mediation;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    private boolean isLoaded = false;

    @Override
    public void loadAd() {
        // Cleared before any work, so getAd() returns null until this load succeeds.
        isLoaded = false;
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // Releases the previous ad through its own loader and removes one map entry holding its
        // view before the references are dropped.
        if (nativeAd != null && nativeAdLoader != null) {
            nativeAdLoader.destroy(nativeAd);
            ads.values().remove(mMaxNativeAdView);
            mMaxNativeAdView = null;
            nativeAd = null;
            nativeAdLoader = null;
        }
        // Requires init to have run; the block id and activity come from the stored fields.
        nativeAdLoader = new MaxNativeAdLoader(mProviderUnit.getBlockId(), mActivity);
        nativeAdLoader.setRevenueListener(this);
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                isLoaded = true;
                if (mMediationContext == null) return;
                // Keyed by place id text, so a later load for the same place overwrites the entry.
                ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAdView);
                nativeAd = ad;
                mMaxNativeAdView = nativeAdView;
                mMediationContext.onSuccessLoad(ad.getNetworkName(), getMaxBlockId(ad));

            }

            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError maxError) {
                // The failure is logged to metrics when a provider unit exists; the mediation is
                // told only if a callback is set.
                if (mProviderUnit != null) {
                    AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, maxError.getMessage());
                }
                if (mMediationContext == null) return;
                mMediationContext.onErrorLoad();
            }

            @Override
            public void onNativeAdClicked(final MaxAd ad) {
                // Predicted precision and revenue are cleared before the click is reported, so
                // values from an earlier revenue callback are not carried into it.
                mProviderUnit.setPredicatedPrecision(null);
                mProviderUnit.setPredicatedRevenue(null);
                mMediationContext.onClicked(ad.getNetworkName(),getMaxBlockId(ad),false);
            }
        });
        nativeAdLoader.loadAd(createNativeAdView());
    }


    private MaxNativeAdView createNativeAdView() {

        // A single fixed layout is used, with no template lookup as in the feed adapter.
        final MaxNativeAdViewBinder inlineMopubAdBinder = new MaxNativeAdViewBinder.Builder(R.layout.inline_mopub_ad_view_max)
                .setTitleTextViewId(R.id.ad_inline_headline)
                .setBodyTextViewId(R.id.ad_inline_body)
                .setAdvertiserTextViewId(R.id.ad_inline_advertiser_name)
                .setIconImageViewId(R.id.ad_inline_icon)
                .setMediaContentViewGroupId(R.id.ad_inline_media)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.ad_inline_btn_go)
                .build();

        return new MaxNativeAdView(inlineMopubAdBinder, mActivity);
    }

    @Override
    public MaxNativeAdView getAd() {
        // Returns the last loaded view only after a successful load.
        return isLoaded ? mMaxNativeAdView : null;
    }

    @Override
    public Object getAd(String key) {
        return ads.get(key);
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {

        // Stores precision and revenue as text before logging; unlike the feed adapter, no
        // onWatched call is made.
        mProviderUnit.setPredicatedPrecision(ad.getRevenuePrecision());
        mProviderUnit.setPredicatedRevenue(String.valueOf(ad.getRevenue()));
        Bundle params = new Bundle();
        params.putString("ad_platform", "appLovin");
        params.putString("ad_source", ad.getNetworkName());
        params.putString("ad_format", ad.getFormat().getLabel());
        // AppLovin's own networks (matched ignoring case) report the MAX ad unit id; other
        // networks report their placement.
        params.putString("ad_unit_name", (ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin"))?ad.getAdUnitId():ad.getNetworkPlacement());
        params.putDouble("value", ad.getRevenue());
        params.putString("currency", "USD");
        FirebaseAnalytics.getInstance(mContext).logEvent("ad_impression", params);
        // onShown comes after the analytics event and only when a mediation callback is set.
        if (mMediationContext != null) mMediationContext.onShown();

    }

    /**
     * Same rule as for the report and click calls: AppLovin networks give the ad unit id, names
     * containing "amazon" give the stored Amazon placement id, and any other network gives its
     * placement.
     */
    private String getMaxBlockId(MaxAd ad){
        String blockId = "";
        if(ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin")) {
            blockId = ad.getAdUnitId();
        }else if(ad.getNetworkName().toLowerCase().contains("amazon")){
            blockId = mProviderUnit.getAmazonPlacementId();
        }else{
            blockId = ad.getNetworkPlacement();
        }
        return blockId;
    }

}
