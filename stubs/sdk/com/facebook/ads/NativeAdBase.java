// Stand-in for the Facebook Audience Network SDK: a native ad's assets and load cycle. A non-blank placement id
// loads an ad whose texts derive from that id and whose images are solid-colour bitmaps; a blank or null id
// fails. Callbacks are posted to the main looper.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {
    private final String mPlacementId;
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    NativeAdListener mListener;
    private String mAdvertiserName;
    private String mAdBodyText;
    private String mAdSocialContext;
    private String mAdCallToAction;
    Bitmap mIcon;
    Bitmap mImage;

    NativeAdBase(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        mListener = config.mListener;
        mMainHandler.post(() -> {
            if (mPlacementId == null || mPlacementId.trim().isEmpty()) {
                if (mListener != null) mListener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "Placement id is empty"));
                return;
            }
            mAdvertiserName = "Facebook ad " + mPlacementId;
            mAdBodyText = "Text of the Facebook ad " + mPlacementId;
            mAdSocialContext = "Liked on " + mPlacementId;
            mAdCallToAction = "Open " + mPlacementId;
            mIcon = solid(1, 96, 96);
            mImage = solid(2, 320, 180);
            if (mListener == null) return;
            mListener.onMediaDownloaded(this);
            mListener.onAdLoaded(this);
        });
    }

    private Bitmap solid(int salt, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | ((mPlacementId.hashCode() * 31 + salt * 0x5A5A5A) & 0xFFFFFF));
        return bitmap;
    }

    public String getAdvertiserName() {
        return mAdvertiserName;
    }

    public String getAdBodyText() {
        return mAdBodyText;
    }

    public String getAdSocialContext() {
        return mAdSocialContext;
    }

    public boolean hasCallToAction() {
        return mAdCallToAction != null && !mAdCallToAction.isEmpty();
    }

    public String getAdCallToAction() {
        return mAdCallToAction;
    }

    /**
     * Always English here, while the real SDK gives a localised word.
     */
    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public abstract void unregisterView();

    public static class NativeLoadAdConfig {
        private final NativeAdListener mListener;

        private NativeLoadAdConfig(NativeAdListener listener) {
            mListener = listener;
        }
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener mListener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            mListener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(mListener);
        }
    }
}
