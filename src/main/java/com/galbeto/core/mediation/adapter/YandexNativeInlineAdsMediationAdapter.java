/*
 * Loads Yandex native ads for the inline places through one shared instance. Each place calls
 * init(...) with its own base before loading, which overwrites the context, unit and base fields.
 * onAdLoaded then stores the ad under the place id of whichever base was set last, so a finished
 * load is credited to the place that last called init. getAd() follows the newest ad across both
 * places, while getAd(key) keeps each place's own ad.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;

import java.util.HashMap;

/**
 * Loads Yandex native ads for the inline places. The ad is kept under each place's id, so the chat and the
 * bottom-bar place can share this instance; getAd() gives the latest one.
 */
public class YandexNativeInlineAdsMediationAdapter implements AdsMediationAdapter, NativeAdLoadListener, NativeAdEventListener {

    /**
     * The instance is created on the first getInstance call without locking, unlike
     * AdMediationProvider.getInstance, which is synchronized.
     */
    private static YandexNativeInlineAdsMediationAdapter mInstance;

    /**
     * One shared instance for both inline places; each init call overwrites its fields.
     */
    public static YandexNativeInlineAdsMediationAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new YandexNativeInlineAdsMediationAdapter();
        }
        return mInstance;
    }

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    /**
     * The flag is shared by both places: a load started for either one hides the latest ad from
     * getAd() until it completes.
     */
    private boolean isLoaded = false;

    /**
     * Loaded ads keyed by the place id as text.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    @Override
    public NativeAd getAd() {
        // This returns the newest ad of either place, not necessarily the caller's.
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public Object getAd(String key) {
        // A lookup by key lets each place fetch its own ad even though mNativeAd holds only the
        // newest.
        return ads.get(key);
    }

    @Override
    public void loadAd() {
        // Clearing the flag here also hides the other place's ad from getAd(), but not from
        // getAd(key).
        isLoaded = false;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }
        NativeAdLoader loader = new NativeAdLoader(mContext);
        loader.setNativeAdLoadListener(this);
        // The block id is the one from the unit passed to the most recent init(...).
        loader.loadAd(new NativeAdRequestConfiguration.Builder(mProviderUnit.getBlockId()).build());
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
    public void onAdLoaded(NativeAd nativeAd) {
        // As in the full-screen native adapter, the state is set before the base check, so getAd()
        // works even without a base.
        isLoaded = true;
        mNativeAd = nativeAd;
        nativeAd.setNativeAdEventListener(this);
        if (mMediationContext == null) return;
        // The key comes from the current base's place id, so the two inline places keep separate
        // entries as long as their ids differ.
        ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getDescription());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    @Override
    public void onLeftApplication() {
    }

    @Override
    public void onReturnedToApplication() {
    }

    @Override
    public void onImpression(ImpressionData impressionData) {
        // The inline place reports displayed and watched itself when it shows the view.
        if (mMediationContext == null) return;
        // Only onShown is forwarded from the impression; onWatched is never called from this
        // adapter.
        mMediationContext.onShown();
    }
}
