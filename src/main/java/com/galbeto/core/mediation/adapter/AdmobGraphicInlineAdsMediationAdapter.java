/*
 * Shows an inline adaptive banner AdView sized to the activity's screen width and reports load,
 * click, open and paid events to the mediation base. The adapter is the view's own AdListener.
 * getInstance lazily creates one shared instance, though the public default constructor still
 * allows others. init stores the context, activity, unit and base, and loadAd uses all of them, so
 * init must come first. Each loadAd destroys the previous AdView and builds a new one, which getAd
 * then returns with or without a key.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.galbeto.core.mediation.AdmobPaidEventsHelper;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;

public class AdmobGraphicInlineAdsMediationAdapter extends AdListener implements AdsMediationAdapter {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private AdView adView;
    static AdmobGraphicInlineAdsMediationAdapter mInstance = null;

    protected HashMap<String, Object> ads = new HashMap<>();

    @Override
    public Object getAd(String key) {
        // The key is ignored; every key gets the current AdView.
        return adView;
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static AdmobGraphicInlineAdsMediationAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new AdmobGraphicInlineAdsMediationAdapter();
        }
        return mInstance;
    }

    @Override
    public Object getAd() {
        return adView;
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
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase adsMediationBase) {
        mMediationContext = adsMediationBase;
        mActivity = activity;
        mContext = context;
        mProviderUnit = providerUnit;
    }

    @Override
    public void loadAd() {
        // The base hears of the load before the old view is destroyed and the new one is built.
        mMediationContext.onStartLoad();

        if (adView != null) {
            adView.destroy();
        }

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = mActivity.getResources().getDisplayMetrics().density;
        // The width is converted from pixels to dp and truncated; 1080 px at density 2.75 gives
        // 392.7, so 392 dp.
        int displayWidthDp = (int) (outMetrics.widthPixels / density);

        adView = new AdView(mActivity);

        // The adaptive size fits the full display width with 70 dp as the height limit, and the
        // SDK picks the actual height within it.
        adView.setAdSize(AdSize.getInlineAdaptiveBannerAdSize(displayWidthDp, 70));
        adView.setAdUnitId(mProviderUnit.getBlockId());
        // The listener is set and the request sent on the UI thread. The paid-event listener below
        // is set on the calling thread, possibly before this runnable runs.
        mActivity.runOnUiThread(() -> {
            adView.setAdListener(AdmobGraphicInlineAdsMediationAdapter.this);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        });

        adView.setOnPaidEventListener(adValue -> {
            int placeId = 0;
            try {
                placeId = Integer.parseInt(mProviderUnit.getPlacementId());
            } catch (Exception ignored) {
            }

            float rev = AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros());
            String prec = AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType());
            // Reads the adView field when the event fires, so after a newer loadAd it names the
            // network of the newer view.
            String nwn = adView.getResponseInfo() != null &&
                    adView.getResponseInfo().getMediationAdapterClassName() != null
                    ? AdmobPaidEventsHelper.getNetworkNameByAdapter(adView
                    .getResponseInfo().getMediationAdapterClassName())
                    : mProviderUnit.getProviderTitle();

            // With no base, nothing is logged or stored on the unit.
            if (mMediationContext != null) {
                Log.i("ADMOB::inline::placeId", "" + placeId);
                Log.i("ADMOB::inline::nwn", "" + nwn);
                Log.i("ADMOB::inline::nwpid", "" + mProviderUnit.getBlockId());
                Log.i("ADMOB::inline::rev", "" + rev);
                Log.i("ADMOB::inline::prec", "" + prec);

                mProviderUnit.setPredicatedPrecision(prec);
                mProviderUnit.setPredicatedRevenue(String.valueOf(rev));

                // For this banner a paid event counts as both shown and watched; onAdOpened
                // reports onOpen instead.
                mMediationContext.onShown();
                mMediationContext.onWatched();
            }
        });
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        // Logging depends on the unit being set, not on the error being non-null.
        if (mProviderUnit != null) {
            AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, error.getMessage());
        }
        if (mMediationContext == null) return;
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdLoaded() {
        if (mMediationContext == null) return;
        // Success reports the unit's configured title, not a network name resolved from the
        // response.
        mMediationContext.onSuccessLoad(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId());
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) return;
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext == null) return;
        mMediationContext.onOpen();
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
    }
}
