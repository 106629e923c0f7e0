/*
 * Loads Google Mobile Ads native ads through an AdLoader and reports their life cycle to the
 * mediation base. The adapter is the AdLoader's own AdListener, so load failures, opens, clicks,
 * closes and load success arrive in its overrides, while the NativeAd object itself arrives in the
 * OnNativeAdLoadedListener. Each ad is kept as mNativeAd, guarded by isLoaded, and is also stored
 * in the ads map under the base's place id. That way a caller can still fetch an ad by key after a
 * newer load has replaced mNativeAd. init must run before loadAd.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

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

public class AdMobNativeAdsMediationAdapter extends AdListener implements AdsMediationAdapter {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    /**
     * Set false at the start of each loadAd and by destroy. While it is false, getAd() returns
     * null even if mNativeAd still holds an older ad.
     */
    private boolean isLoaded = false;
    private String providerTitle;

    /**
     * Keys are the place ids given to saveAd and the place id (as a string) of each load, and both
     * share this map.
     */
    protected HashMap<String, Object> ads = new HashMap<>();

    /**
     * put replaces any entry with the same key, including one stored by a load for that place id.
     */
    public void saveAd(String key, Object result) {
        ads.put(key, result);
    }

    @Override
    public Object getAd(String key) {
        // Returns null for a key never stored or already removed.
        return ads.get(key);
    }

    @Override
    public NativeAd getAd() {
        return isLoaded ? mNativeAd : null;
    }

    @Override
    public void loadAd() {

        // Resetting first keeps getAd() from handing out the previous ad while the new one is
        // loading.
        isLoaded = false;

        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }

        // Context and block id come from init, and "this" is passed as the AdListener, so the
        // AdListener overrides below receive this load's events.
        AdLoader adLoader = new AdLoader.Builder(mContext, mProviderUnit.getBlockId())
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        isLoaded = true;
                        mNativeAd = nativeAd;
                        // onAdLoaded reports providerTitle, so it names the network of whichever
                        // ad last arrived here. Without response info or an adapter class name,
                        // the unit's configured title is used.
                        if (mNativeAd.getResponseInfo() != null &&
                                mNativeAd.getResponseInfo().getMediationAdapterClassName() != null
                        ) {
                            providerTitle = AdmobPaidEventsHelper.getNetworkNameByAdapter(mNativeAd
                                    .getResponseInfo().getMediationAdapterClassName());
                        } else {
                            providerTitle = mProviderUnit.getProviderTitle();
                        }
                        if (mMediationContext != null) {
                            // Keyed by the base's place id as a string; place id 3 gives "3". A
                            // later load for the same place replaces the entry.
                            ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
                        }

                        // A separate listener per ad, capturing its own nativeAd, so revenue from
                        // an older ad still names that ad's network.
                        nativeAd.setOnPaidEventListener(adValue -> {
                            // placeId falls back to 0 when the placement id is not an integer, and
                            // it is only logged.
                            int placeId = 0;
                            try {
                                placeId = Integer.parseInt(mProviderUnit.getPlacementId());
                            } catch (Exception ignored) {
                            }
                            float rev = AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros());
                            String prec = AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType());
                            // The ad this listener is attached to, even after destroy or a
                            // newer load.
                            String nwn = nativeAd.getResponseInfo() != null &&
                                    nativeAd.getResponseInfo().getMediationAdapterClassName() != null
                                    ? AdmobPaidEventsHelper.getNetworkNameByAdapter(nativeAd
                                    .getResponseInfo().getMediationAdapterClassName())
                                    : mProviderUnit.getProviderTitle();

                            Log.i("ADMOB::nat::placeId", "" + placeId);
                            Log.i("ADMOB::nat::nwn", "" + nwn);
                            Log.i("ADMOB::nat::nwpid", "" + mProviderUnit.getBlockId());
                            Log.i("ADMOB::nat::rev", "" + rev);
                            Log.i("ADMOB::nat::prec", "" + prec);

                            mProviderUnit.setPredicatedRevenue(String.valueOf(rev));
                            mProviderUnit.setPredicatedPrecision(prec);

                            // The base learns of a watch from the paid event; onAdImpression does
                            // nothing.
                            if (mMediationContext != null) mMediationContext.onWatched();
                        });
                    }
                })
                .withAdListener(this)
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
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

    /**
     * Called by the AdLoader because this adapter was passed to withAdListener.
     */
    @Override
    public void onAdClosed() {
        if (mMediationContext == null) return;
        mMediationContext.onClose();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        if (error != null) {
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        }
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdImpression() {
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext == null) return;
        mMediationContext.onShown();
    }

    /**
     * providerTitle is whatever onNativeAdLoaded last set, and it is null if no native ad has
     * arrived yet.
     */
    @Override
    public void onAdLoaded() {
        if (mMediationContext == null) return;
        mMediationContext.onSuccessLoad(providerTitle, mProviderUnit.getBlockId());
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    /**
     * Clears only the adapter's own reference. Any ad stored in the map stays reachable through
     * getAd(key) until remove is called with its key.
     */
    public void destroy() {
        isLoaded = false;
        mNativeAd = null;
    }

    public void remove(String key) {
        if (ads != null) {
            ads.remove(key);
        }
    }
}
