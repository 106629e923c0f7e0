// Stand-in for the Facebook Audience Network SDK: an interstitial. A non-blank placement id loads; a blank or
// null one fails. Callbacks are posted to the main looper; show() reports displayed and impression, then
// dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final String mPlacementId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        mListener = config.mListener;
        mLoaded = false;
        mMainHandler.post(() -> {
            if (mPlacementId == null || mPlacementId.trim().isEmpty()) {
                if (mListener != null) mListener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "Placement id is empty"));
                return;
            }
            mLoaded = true;
            if (mListener != null) mListener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /**
     * Shows the loaded ad once; false when none is loaded.
     */
    public boolean show() {
        if (!mLoaded) return false;
        mLoaded = false;
        // No full-screen ad is shown. Unlike the real SDK, these callbacks run with nothing on
        // screen, and dismissal follows without the user closing anything.
        mMainHandler.post(() -> {
            if (mListener == null) return;
            mListener.onInterstitialDisplayed(this);
            mListener.onLoggingImpression(this);
        });
        mMainHandler.post(() -> {
            if (mListener != null) mListener.onInterstitialDismissed(this);
        });
        return true;
    }

    public static class InterstitialLoadAdConfig {
        private final InterstitialAdListener mListener;

        private InterstitialLoadAdConfig(InterstitialAdListener listener) {
            mListener = listener;
        }
    }

    public static class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener mListener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            mListener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(mListener);
        }
    }
}
