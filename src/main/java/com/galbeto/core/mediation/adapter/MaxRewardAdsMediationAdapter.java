/*
 * Bridges a MAX rewarded ad to the mediation base. loadAd notifies the base, then takes the MAX
 * rewarded instance for the unit's block id, points its ad and revenue callbacks at this object,
 * and starts the load. Display and hide report shown and close to the base and broadcast "opened"
 * and "closed" through AdMediationProvider under the place name. A display failure counts both as
 * a display failure and as a load error. Paid revenue is stored on the provider unit and marks the
 * ad as watched.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;

/**
 * Wraps one MAX rewarded ad. The base shows it with isReady()/showAd(); the page learns of the
 * "opened" and "closed" statuses, the reward itself is only logged.
 */
public class MaxRewardAdsMediationAdapter implements AdsMediationAdapter, MaxRewardedAdListener, MaxAdRevenueListener {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private MaxRewardedAd mRewardedAd;

    @Override
    public MaxRewardedAd getAd() {
        // Returns the instance whether or not it has loaded, so callers must check readiness
        // themselves.
        return mRewardedAd;
    }

    @Override
    public Object getAd(String key) {
        // The key is ignored; there is one rewarded ad per adapter.
        return mRewardedAd;
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase adsMediationBase) {
        mMediationContext = adsMediationBase;
        mProviderUnit = providerUnit;
        mActivity = activity;
        mContext = context;
    }

    @Override
    public void init() {
        if (mContext != null && mActivity != null && mProviderUnit != null && mMediationContext != null) {
            // Re-applies the stored values, so this overload does nothing until the four-argument
            // init has run with non-null arguments.
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) mMediationContext.onStartLoad();
        // MAX keeps one rewarded ad per unit id; this adapter becomes its listener.
        mRewardedAd = MaxRewardedAd.getInstance(mProviderUnit.getBlockId(), mActivity);
        // Because the instance is shared per unit id, setting the listeners here sends all later
        // callbacks for that unit to this adapter.
        mRewardedAd.setListener(this);
        mRewardedAd.setRevenueListener(this);
        mRewardedAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (mMediationContext == null) return;
        // The base receives the name and placement of the network that filled the ad inside MAX.
        mMediationContext.onSuccessLoad(ad.getNetworkName(), ad.getNetworkPlacement());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // The error is logged even when no base is set.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onShown();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        if (mMediationContext == null) return;
        // The base first gets the display failure and then a load error, so both paths run for a
        // failed show.
        mMediationContext.onDisplayFailed();
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onClose();
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(ad.getNetworkName(), ad.getNetworkPlacement(), true);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // The reward goes only to the log, tagged with the block id, with MaxReward's string form
        // appended as is.
        Log.i("MAX::reward", mProviderUnit.getBlockId() + ": " + reward);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // The revenue double is stored as text through String.valueOf, with the precision stored
        // as given.
        mProviderUnit.setPredicatedRevenue(String.valueOf(ad.getRevenue()));
        mProviderUnit.setPredicatedPrecision(ad.getRevenuePrecision());
        // Paid revenue marks the ad as watched; shown comes from onAdDisplayed.
        if (mMediationContext != null) mMediationContext.onWatched();
    }
}
