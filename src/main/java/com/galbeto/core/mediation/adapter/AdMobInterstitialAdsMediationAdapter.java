/*
 * Loads one full-screen Google Mobile Ads interstitial for a provider unit and reports each stage
 * of its life to the AdsMediationBase given to init. init must run before loadAd, because loadAd
 * reads the stored context and the unit's block id. The load is posted to the main looper. On
 * success the ad gets this adapter as its paid-event listener and an AdmobCallback for full-screen
 * events, and the network name it resolves is kept in providerTitle for later revenue logs. Paid
 * events write estimated revenue and precision back onto the provider unit.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galbeto.core.mediation.AdmobPaidEventsHelper;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Implements OnPaidEventListener so that each loaded interstitial can report revenue straight to
 * onPaidEvent on this same instance.
 */
public class AdMobInterstitialAdsMediationAdapter implements AdsMediationAdapter, OnPaidEventListener {

    private Context mContext;
    private Activity mActivity;
    private InterstitialAd mAdmobInterstitialAd;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    /**
     * Copied from the mediation base in init when one is given, and stays 0 otherwise.
     */
    private int mMisclickMaxTime;
    private long mOnLeftTimestamp;
    private boolean isLeftFromApplication = false;
    /**
     * Network name resolved on the last successful load. It is null before then, so a paid event
     * logged earlier prints "null".
     */
    private String providerTitle;

    @Override
    public InterstitialAd getAd() {
        return mAdmobInterstitialAd;
    }

    /**
     * The key is ignored, so every key gets the same interstitial as getAd(), which is null until
     * a load succeeds.
     */
    @Override
    public Object getAd(String key) {
        return mAdmobInterstitialAd;
    }

    @Override
    public void loadAd() {
        // The base is told synchronously, before the request is posted, so it sees the start even
        // though the load itself runs later.
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }

        // Posting to the main looper runs InterstitialAd.load on the UI thread whatever thread
        // called loadAd, and loadAd returns before the request is sent.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            InterstitialAd.load(
                    mContext,
                    mProviderUnit.getBlockId(),
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            super.onAdLoaded(ad);
                            // Both listeners are attached before the base is notified, so a show
                            // that follows onSuccessLoad already has its callbacks in place.
                            mAdmobInterstitialAd = ad;
                            mAdmobInterstitialAd.setOnPaidEventListener(AdMobInterstitialAdsMediationAdapter.this);
                            mAdmobInterstitialAd.setFullScreenContentCallback(new AdmobCallback());

                            // With no base, the ad is still kept and wired; only the notification
                            // is skipped.
                            if (mMediationContext == null) return;

                            // When the response names a mediation adapter class, the helper maps
                            // that class to a network name. If the response info or the class name
                            // is missing, the unit's configured title is used instead.
                            if (mAdmobInterstitialAd.getResponseInfo() != null &&
                                    mAdmobInterstitialAd.getResponseInfo().getMediationAdapterClassName() != null
                            ) {
                                providerTitle = AdmobPaidEventsHelper.getNetworkNameByAdapter(mAdmobInterstitialAd
                                        .getResponseInfo().getMediationAdapterClassName());
                            } else {
                                providerTitle = mProviderUnit.getProviderTitle();
                            }

                            mMediationContext.onSuccessLoad(providerTitle, mProviderUnit.getBlockId());
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError e) {
                            super.onAdFailedToLoad(e);
                            // The error is sent to metrics only when it is non-null, but the base
                            // hears onErrorLoad either way.
                            if (e != null) {
                                AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, e.getMessage());
                            }
                            if (mMediationContext == null) return;
                            mMediationContext.onErrorLoad();
                        }
                    });
        });
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase adsMediationBase) {
        mMediationContext = adsMediationBase;
        mProviderUnit = providerUnit;
        mActivity = activity;
        mContext = context;

        // MobileAds.initialize runs on every init call, including a re-run from the no-argument
        // init.
        MobileAds.initialize(activity);

        if (adsMediationBase != null) {
            mMisclickMaxTime = adsMediationBase.getMaxTimeForInterstitialsMisclick();
        }
    }

    /**
     * Re-runs the full init with the stored values, but only when all four are already non-null,
     * that is, after an earlier four-argument init with non-null arguments; otherwise it does
     * nothing.
     */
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
    public void onPaidEvent(AdValue adValue) {
        // placeId stays 0 when the placement id can't be parsed; a null or "abc" throws and is
        // swallowed, while "12" gives 12. The value is only logged.
        int placeId = 0;
        try {
            placeId = Integer.parseInt(mProviderUnit.getPlacementId());
        } catch (Exception ignored) {
        }
        float rev = AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros());
        String prec = AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType());

        Log.i("ADMOB::int::placeId", "" + placeId);
        Log.i("ADMOB::int::nwn", "" + providerTitle);
        Log.i("ADMOB::int::nwpid", "" + mProviderUnit.getBlockId());
        Log.i("ADMOB::int::rev", "" + rev);
        Log.i("ADMOB::int::prec", "" + prec);
        // Each paid event overwrites the unit's previous revenue and precision; the revenue is
        // stored as the string form of the float.
        mProviderUnit.setPredicatedRevenue(String.valueOf(rev));
        mProviderUnit.setPredicatedPrecision(prec);

        // Here the base learns the ad was watched from the paid event, not from onAdImpression.
        if (mMediationContext != null) mMediationContext.onWatched();
    }


    /**
     * An inner class, so each callback reads the adapter's fields as they are when it fires; it
     * maps full-screen events onto the mediation base.
     */
    class AdmobCallback extends FullScreenContentCallback {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (mMediationContext == null) return;
            // Clicks report the unit's configured title, not the network name resolved into
            // providerTitle.
            mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            if (mMediationContext == null) {
                return;
            }
            mMediationContext.onClose();
            // After onClose, the close is also broadcast as update_ad_status "closed" under the
            // base's place name.
            AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (adError != null) {
                AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, adError.getMessage());
            }
            if (mMediationContext == null) return;
            // A show failure reaches the base twice, first as a display failure and then as a load
            // error.
            mMediationContext.onDisplayFailed();
            mMediationContext.onErrorLoad();
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            if (mMediationContext == null) return;
            mMediationContext.onShown();
            AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
        }
    }
}
