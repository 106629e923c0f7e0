/*
 * Follows the same load flow as the full-screen Facebook native adapter, but as one lazily created
 * instance shared by the inline places. Every init replaces the context, activity, provider unit
 * and base, so a callback reports to whichever base called init last. Loaded ads are kept per
 * place id in the ads map, while getAd() returns only the most recent one. Impressions report
 * shown to the current base.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

import java.util.HashMap;

/**
 * Loads Facebook native ads for the inline places. The ad is kept under each place's id, so the chat and the
 * bottom-bar place can share this instance; getAd() gives the latest one.
 */
public class FacebookNativeInlineAdsMediationAdapter implements AdsMediationAdapter, NativeAdListener {

    /**
     * Stays null until the first getInstance call and is then kept for the life of the class.
     */
    private static FacebookNativeInlineAdsMediationAdapter mInstance;

    /**
     * One shared instance for both inline places; each init call overwrites its fields.
     */
    public static FacebookNativeInlineAdsMediationAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new FacebookNativeInlineAdsMediationAdapter();
        }
        return mInstance;
    }

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    /**
     * Shared across places. A load started for one place clears it, so getAd() returns null for
     * every caller until that load succeeds, though getAd(key) still returns earlier ads from the
     * map.
     */
    private boolean isLoaded = false;

    /**
     * Loaded ads keyed by the place id as text.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    @Override
    public NativeAd getAd() {
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public Object getAd(String key) {
        // Per-place lookup: key "5" returns the last ad that loaded while the base for place 5 was
        // the current one.
        return ads.get(key);
    }

    @Override
    public void loadAd() {
        isLoaded = false;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        // The NativeAd is built with whatever context the last init stored.
        NativeAd nativeAd = new NativeAd(mContext, mProviderUnit.getBlockId());
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(this).build());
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
    public void onAdLoaded(Ad ad) {
        isLoaded = true;
        mNativeAd = (NativeAd) ad;
        if (mMediationContext == null) return;
        // The key comes from the base that is current when this callback runs. If another place
        // calls init between loadAd and this callback, the ad is filed under that other place.
        ads.put(String.valueOf(mMediationContext.getPlaceId()), ad);
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, adError.getErrorMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // The inline place reports displayed and watched itself when it shows the view.
        if (mMediationContext == null) return;
        mMediationContext.onShown();
    }
}
