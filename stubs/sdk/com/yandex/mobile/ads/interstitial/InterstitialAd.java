// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): an interstitial whose show() takes no arguments.
// A non-blank ad unit id loads; a blank or null one fails. Callbacks are posted to the main looper; show()
// reports shown and impression, then dismissed.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private InterstitialAdEventListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        final String adUnitId = mAdUnitId;
        mLoaded = false;
        mMainHandler.post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (mListener != null) {
                    mListener.onAdFailedToLoad(new AdRequestError(AdRequestError.INVALID_REQUEST, "Ad unit id is empty"));
                }
                return;
            }
            mLoaded = true;
            if (mListener != null) mListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Shows the loaded ad once: shown and impression, then dismissed. Does nothing when no ad is loaded.
     */
    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        // Shown, impression and dismissed all follow with no ad on screen, while the real SDK
        // opens a full-screen ad and reports dismissed only when the user closes it.
        mMainHandler.post(() -> {
            if (mListener == null) return;
            mListener.onAdShown();
            mListener.onImpression(new ImpressionData() {
            });
        });
        mMainHandler.post(() -> {
            if (mListener != null) mListener.onAdDismissed();
        });
    }
}
