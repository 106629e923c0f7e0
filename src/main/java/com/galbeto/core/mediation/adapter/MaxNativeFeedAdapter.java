/*
 * Loads AppLovin MAX native ads for one feed placement behind the mediation adapter interface, and
 * reports each stage to a shared AdsMediationBase callback. The four-argument init only stores the
 * context, activity, provider unit and mediation callback; loadAd must come after it, because it
 * reads the block id and activity from those fields. Each loadAd destroys any previously loaded
 * ad, then builds a new loader and a templated ad view, and on success stores the filled view both
 * as the current ad and in a map keyed by place. Revenue callbacks record predicted revenue on the
 * provider unit, tell the mediation the ad was shown and watched, and log an ad_impression event
 * to Firebase Analytics.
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
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.providers.advert.TemplateConfig;
import com.galbeto.core.utils.AdvertLogHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

/**
 * getInstance lazily creates one shared instance, so init state and the loaded ad persist across
 * callers that use it.
 */
public class MaxNativeFeedAdapter implements AdsMediationAdapter, MaxAdRevenueListener {

    /**
     * Supplies the MAX block id and Amazon placement id, and receives the predicted revenue and
     * precision from each revenue callback.
     */
    private AdsProviderUnit mProviderUnit;
    private static MaxNativeFeedAdapter mInstance;
    private Context mContext;
    private Activity mActivity;
    private AdsMediationBase mMediationContext;
    private MaxNativeAdView mMaxNativeAdView;
    /**
     * Ad from the last successful load; it is kept so the next loadAd can destroy it through the
     * same loader that produced it.
     */
    private MaxAd nativeAd;

    private MaxNativeAdLoader nativeAdLoader;

    /**
     * Holds loaded ad views keyed by place id text; saveAd can put any object under any key, and
     * getAd(String) reads from the same map.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    public void saveAd(String key, Object value) {
        ads.put(key, value);
    }

    public static MaxNativeFeedAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new MaxNativeFeedAdapter();
        }
        return mInstance;
    }

    @Override
    public void init() {
        // Replays the stored arguments and does nothing unless the four-argument init has already
        // run with all four values non-null.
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
        // Only stores references; no loading happens here, and a later call replaces the callback
        // and the provider unit used by the next load.
        mMediationContext = mediation;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    /**
     * Reset at the start of each loadAd and set by the success callback, so getAd() returns null
     * while a load is pending or after it fails.
     */
    private boolean isLoaded = false;

    @Override
    public void loadAd() {
        isLoaded = false;
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // Teardown runs only when a previous ad exists: the old loader releases it, and the map
        // entry holding its view is removed so getAd(key) cannot return a destroyed view.
        if (nativeAd != null && nativeAdLoader != null) {
            nativeAdLoader.destroy(nativeAd);
            ads.values().remove(mMaxNativeAdView);
            mMaxNativeAdView = null;
            nativeAd = null;
            nativeAdLoader = null;
        }
        // A new loader is made for each load from the current block id; mProviderUnit must be set
        // by init first, or this line throws.
        nativeAdLoader = new MaxNativeAdLoader(mProviderUnit.getBlockId(), mActivity);
        // Revenue events from this loader arrive in onAdRevenuePaid on this adapter.
        nativeAdLoader.setRevenueListener(this);
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                // Set before the callback check, so getAd() reports loaded even when no mediation
                // callback is attached.
                isLoaded = true;
                if (mMediationContext == null) return;
                // Keyed by the place id as text, e.g. place 5 becomes "5". A later load for the
                // same place overwrites the entry; a reload removes the destroyed ad's entry.
                ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAdView);
                nativeAd = ad;
                mMaxNativeAdView = nativeAdView;
                // The block id reported depends on the serving network; see getMaxBlockId.
                mMediationContext.onSuccessLoad(ad.getNetworkName(), getMaxBlockId(ad));

            }

            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError maxError) {
                // The error is sent to metrics when a provider unit is known; nothing is stored,
                // so getAd() keeps returning null.
                if (mProviderUnit != null) {
                    AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, maxError.getMessage());
                }
                if (mMediationContext == null) return;
                mMediationContext.onErrorLoad();
            }

            @Override
            public void onNativeAdClicked(final MaxAd ad) {
                // Reports the click with the same network name and block id used for the success
                // report.
                mMediationContext.onClicked(ad.getNetworkName(),getMaxBlockId(ad),false);
            }
        });
        // The loader fills the supplied view, whose layout comes from the template config.
        nativeAdLoader.loadAd(createNativeAdView());
    }


    private MaxNativeAdView createNativeAdView() {

        // A missing config yields id 0; for example id 3 selects native_card_max_v3. All four
        // binders map the same view ids and differ only in layout.
        TemplateConfig templateConfig = AdvertSettingsProvider.getInstance().getTemplateConfigByPlace("meeting-feed-native");
        int templateId = templateConfig != null ? templateConfig.getId() : 0;

        // The configured template id picks the card layout; unknown ids fall back to the base layout
        final MaxNativeAdViewBinder inlineMopubAdBinder;
        switch (templateId){
            case 2:
                inlineMopubAdBinder = new MaxNativeAdViewBinder.Builder(R.layout.native_card_max_v2)
                        .setTitleTextViewId(R.id.max_card_ad_title)
                        .setBodyTextViewId(R.id.max_card_ad_desc)
                        .setAdvertiserTextViewId(R.id.max_card_ad_sponsor)
                        .setIconImageViewId(R.id.max_card_ad_icon)
                        .setMediaContentViewGroupId(R.id.max_card_ad_media_container)
                        .setOptionsContentViewGroupId(R.id.max_card_ad_options_container)
                        .setCallToActionButtonId(R.id.max_card_ad_main_btn)
                        .build();
                break;
            case 3:
                inlineMopubAdBinder = new MaxNativeAdViewBinder.Builder(R.layout.native_card_max_v3)
                        .setTitleTextViewId(R.id.max_card_ad_title)
                        .setBodyTextViewId(R.id.max_card_ad_desc)
                        .setAdvertiserTextViewId(R.id.max_card_ad_sponsor)
                        .setIconImageViewId(R.id.max_card_ad_icon)
                        .setMediaContentViewGroupId(R.id.max_card_ad_media_container)
                        .setOptionsContentViewGroupId(R.id.max_card_ad_options_container)
                        .setCallToActionButtonId(R.id.max_card_ad_main_btn)
                        .build();
                break;
            case 4:
                inlineMopubAdBinder = new MaxNativeAdViewBinder.Builder(R.layout.native_card_max_v4)
                        .setTitleTextViewId(R.id.max_card_ad_title)
                        .setBodyTextViewId(R.id.max_card_ad_desc)
                        .setAdvertiserTextViewId(R.id.max_card_ad_sponsor)
                        .setIconImageViewId(R.id.max_card_ad_icon)
                        .setMediaContentViewGroupId(R.id.max_card_ad_media_container)
                        .setOptionsContentViewGroupId(R.id.max_card_ad_options_container)
                        .setCallToActionButtonId(R.id.max_card_ad_main_btn)
                        .build();
                break;
            default:
                inlineMopubAdBinder = new MaxNativeAdViewBinder.Builder(R.layout.native_card_max)
                        .setTitleTextViewId(R.id.max_card_ad_title)
                        .setBodyTextViewId(R.id.max_card_ad_desc)
                        .setAdvertiserTextViewId(R.id.max_card_ad_sponsor)
                        .setIconImageViewId(R.id.max_card_ad_icon)
                        .setMediaContentViewGroupId(R.id.max_card_ad_media_container)
                        .setOptionsContentViewGroupId(R.id.max_card_ad_options_container)
                        .setCallToActionButtonId(R.id.max_card_ad_main_btn)
                        .build();
                break;

        }


        // The view is built on the stored activity, so init must have run.
        return new MaxNativeAdView(inlineMopubAdBinder, mActivity);
    }

    @Override
    public MaxNativeAdView getAd() {
        return isLoaded ? mMaxNativeAdView : null;
    }

    @Override
    public Object getAd(String key) {
        // Returns null when no entry exists for the key; loaded views are stored under the place
        // id as text.
        return ads.get(key);
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // Order per paid impression: onShown, then the revenue is stored on the provider unit,
        // then onWatched, then the analytics event.
        mMediationContext.onShown();

        mProviderUnit.setPredicatedPrecision(ad.getRevenuePrecision());
        // Revenue is stored as text; for example, a revenue of 0.0025 is stored as "0.0025".
        mProviderUnit.setPredicatedRevenue(String.valueOf(ad.getRevenue()));
        mMediationContext.onWatched();
        Bundle params = new Bundle();
        params.putString("ad_platform", "appLovin");
        params.putString("ad_source", ad.getNetworkName());
        params.putString("ad_format", ad.getFormat().getLabel());
        // AppLovin's own networks (matched ignoring case) report the MAX ad unit id; any other
        // network reports its network placement.
        params.putString("ad_unit_name", (ad.getNetworkName().equalsIgnoreCase("APPLOVIN_EXCHANGE") || ad.getNetworkName().equalsIgnoreCase("Applovin"))?ad.getAdUnitId():ad.getNetworkPlacement());
        params.putDouble("value", ad.getRevenue());
        params.putString("currency", "USD");
        // The event carries the revenue as value, with the currency fixed to USD.
        FirebaseAnalytics.getInstance(mContext).logEvent("ad_impression", params);

    }

    /**
     * AppLovin networks resolve to the MAX ad unit id, a network name containing "amazon" in any
     * case resolves to the provider unit's Amazon placement id, and any other network resolves to
     * the network placement.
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
