// Stand-in for the Google Mobile Ads SDK (AdMob): an interstitial. A load with a non-blank unit id
// succeeds, a blank one fails. show() reports shown, impression, the paid event and then dismissal
// through the callbacks, on the main looper; an ad can be shown once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {
    private final String mAdUnitId;
    private final ResponseInfo mResponseInfo = new ResponseInfo(ResponseInfo.ADMOB_ADAPTER);
    private OnPaidEventListener mOnPaidEventListener;
    private FullScreenContentCallback mFullScreenContentCallback;
    private boolean mShown;

    private InterstitialAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * The request is ignored and nothing is fetched, whereas the SDK loads the ad over the
     * network.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                callback.onAdFailedToLoad(LoadAdError.forBlankUnit());
            } else {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mFullScreenContentCallback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = mFullScreenContentCallback != null
                    ? mFullScreenContentCallback : new FullScreenContentCallback();
            if (mShown) {
                callback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown", "com.google.android.gms.ads"));
                return;
            }
            mShown = true;
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (mOnPaidEventListener != null) mOnPaidEventListener.onPaidEvent(AdValue.forUnit(mAdUnitId));
            // Dismissal follows at once here, while the SDK reports it only when the user closes
            // the ad.
            callback.onAdDismissedFullScreenContent();
        });
    }
}
