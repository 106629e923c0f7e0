/*
 * Loads a myTarget native ad for a full-screen place and passes the result to the mediation base.
 * loadAd clears the loaded flag, notifies the base, turns the block id into a numeric slot and
 * starts a NativeAd with this object as its listener. onLoad keeps the ad as the latest one and in
 * the ads map under the base's place id before reporting success. onNoAd and a bad slot id both
 * end in a logged error and onErrorLoad. Clicks and the ad's own show event go to the base.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.HashMap;

/**
 * Loads one myTarget native ad for a full-screen place. The ad is kept under the place id, where the base and
 * MyTargetNativeAdActivity (through AdMediationProvider.getAdFromPlacement) look it up.
 */
public class MyTargetNativeAdsMediationAdapter implements AdsMediationAdapter, NativeAd.NativeAdListener {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    /**
     * Set only by onLoad and cleared at the start of each load, so getAd() returns null while a
     * load is pending or after it fails.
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
        // Looks up by the place id as text: place id 3 is stored under "3", and an unknown id
        // gives null.
        return ads.get(key);
    }

    @Override
    public void loadAd() {
        isLoaded = false;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        // myTarget slots are numbers; a block id that is not one fails the load.
        int slotId;
        try {
            // "123456" gives slot 123456. Text such as "abc", a value above Integer.MAX_VALUE, or
            // a null block id throws NumberFormatException.
            slotId = Integer.parseInt(mProviderUnit.getBlockId());
        } catch (NumberFormatException e) {
            // The exception message becomes the error text and the base gets onErrorLoad, the same
            // end as onNoAd. No NativeAd is created.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, e.getMessage());
            if (mMediationContext != null) mMediationContext.onErrorLoad();
            return;
        }
        // The ad is built with the stored context rather than the activity, and stays local until
        // onLoad stores it.
        NativeAd nativeAd = new NativeAd(slotId, mContext);
        nativeAd.setListener(this);
        nativeAd.load();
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
    public void onLoad(NativePromoBanner banner, NativeAd nativeAd) {
        isLoaded = true;
        mNativeAd = nativeAd;
        if (mMediationContext == null) return;
        // The ad is stored before success is reported, so the base can find it under its place id
        // when onSuccessLoad runs.
        ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onNoAd(String reason, NativeAd nativeAd) {
        // myTarget's reason text is logged as the error, even when no base is set.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, reason);
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onClick(NativeAd nativeAd) {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    @Override
    public void onShow(NativeAd nativeAd) {
        // The base reports neither shown nor watched for this provider, so the ad's own show does.
        if (mMediationContext == null) return;
        mMediationContext.onShown();
        mMediationContext.onWatched();
    }
}
