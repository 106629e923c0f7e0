/*
 * Loads AdMob native ads through a new AdLoader on each loadAd and reports load, failure and click
 * events to the mediation base through the AdListener methods. getInstance shares one instance.
 * The fields from the last init therefore belong to whichever place called last, and a load still
 * in flight reports to that latest base and unit. Loaded ads are filed in ads by place id, so
 * several places can each keep an ad in this one instance, while getAd() returns only the most
 * recent one.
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
 * Shared adapter for AdMob native ads in the inline places (InlineAdmobViewHolder shows them). The
 * inline place reports shown and watched itself; the paid event only stores the revenue.
 */
public class AdmobNativeInlineAdsMediationAdapter extends AdListener implements AdsMediationAdapter {
    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static AdmobNativeInlineAdsMediationAdapter mInstance;

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    private boolean isLoaded = false;
    private String providerTitle;

    /**
     * Shared by every place that uses the instance; each place id keeps only its latest ad.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    /**
     * Lazily created shared instance; each init call overwrites its fields.
     */
    public static AdmobNativeInlineAdsMediationAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new AdmobNativeInlineAdsMediationAdapter();
        }
        return mInstance;
    }

    @Override
    public void init() {
        // Runs the full init again with the stored values, but only when all four are already set.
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
        // Hides the previous ad from getAd() until this request delivers a new one.
        isLoaded = false;
        if (mMediationContext != null) mMediationContext.onStartLoad();

        AdLoader adLoader = new AdLoader.Builder(mContext, mProviderUnit.getBlockId())
                .forNativeAd(nativeAd -> {
                    isLoaded = true;
                    mNativeAd = nativeAd;
                    // Takes the network from the mediation adapter's class name when the response
                    // has one, and otherwise falls back to the unit's title.
                    providerTitle = nativeAd.getResponseInfo() != null && nativeAd.getResponseInfo().getMediationAdapterClassName() != null
                            ? AdmobPaidEventsHelper.getNetworkNameByAdapter(nativeAd.getResponseInfo().getMediationAdapterClassName())
                            : mProviderUnit.getProviderTitle();
                    if (mMediationContext != null) {
                        // The place id is read when the ad arrives, so the ad is filed under the
                        // place that last called init.
                        ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
                    }
                    nativeAd.setOnPaidEventListener(adValue -> {
                        // Only the unit's precision and revenue change here; the paid event makes
                        // no shown or watched call.
                        mProviderUnit.setPredicatedPrecision(AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType()));
                        mProviderUnit.setPredicatedRevenue(String.valueOf(AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros())));
                    });
                })
                .withAdListener(this)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public NativeAd getAd() {
        // Null while a load is pending or when nothing has loaded.
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public Object getAd(String key) {
        return ads.get(key);
    }

    @Override
    public void onAdLoaded() {
        if (mMediationContext == null) return;
        // Uses the title computed when the native ad arrived, with the unit's block id.
        mMediationContext.onSuccessLoad(providerTitle, mProviderUnit.getBlockId());
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        if (loadAdError != null) {
            // The error is logged before the base is checked, so a failure with no base is still
            // recorded.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, loadAdError.getMessage());
        }
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) return;
        // Reports the click with the resolved network title and the block id.
        mMediationContext.onClicked(providerTitle, mProviderUnit.getBlockId(), true);
    }
}
