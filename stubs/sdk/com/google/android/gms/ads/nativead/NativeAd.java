// Stand-in for the Google Mobile Ads SDK (AdMob): a loaded native ad. Its texts are derived from the ad
// unit id and its icon and main image are solid-colour bitmaps; price, store and rating are absent
// (a content ad). NativeAdView records the impression (with the paid event) and the clicks.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Collections;
import java.util.List;

/**
 * Builds every asset locally from the unit id, unlike the Mobile Ads SDK, where the assets come
 * from the served ad; the context only turns the bitmaps into drawables. The icon's hue is the
 * id's hash modulo 360 and the main image takes the opposite hue, so a hash of -50 gives 310 and
 * 130. The response always names the AdMob adapter, and each click is reported but only one
 * impression per ad.
 */
public class NativeAd {
    private final String mAdUnitId;
    private final AdListener mAdListener;
    private final Image mIcon;
    private final List<Image> mImages;
    private final MediaContent mMediaContent;
    private final ResponseInfo mResponseInfo = new ResponseInfo(ResponseInfo.ADMOB_ADAPTER);
    private OnPaidEventListener mOnPaidEventListener;
    private boolean mImpressionRecorded;

    /**
     * Made by AdLoader for a loaded unit; adListener receives the impression and click callbacks.
     */
    public NativeAd(Context context, String adUnitId, AdListener adListener) {
        mAdUnitId = adUnitId;
        mAdListener = adListener;
        int hue = Math.floorMod(adUnitId.hashCode(), 360);
        mIcon = new Image(solid(context, 96, 96, Color.HSVToColor(new float[]{hue, 0.7f, 0.8f})));
        Image main = new Image(solid(context, 640, 360, Color.HSVToColor(new float[]{(hue + 180) % 360, 0.5f, 0.9f})));
        mImages = Collections.singletonList(main);
        mMediaContent = new MediaContent(main.getDrawable());
    }

    private static Drawable solid(Context context, int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    public String getHeadline() {
        return "AdMob ad " + mAdUnitId;
    }

    public String getBody() {
        return "Native ad served for the unit " + mAdUnitId + ".";
    }

    public String getCallToAction() {
        return "Open " + mAdUnitId;
    }

    public String getAdvertiser() {
        return "Advertiser of " + mAdUnitId;
    }

    public Image getIcon() {
        return mIcon;
    }

    public List<Image> getImages() {
        return mImages;
    }

    public MediaContent getMediaContent() {
        return mMediaContent;
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    /**
     * Once per ad: the impression and its paid event.
     */
    void recordImpression() {
        if (mImpressionRecorded) return;
        mImpressionRecorded = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdImpression();
            if (mOnPaidEventListener != null) mOnPaidEventListener.onPaidEvent(AdValue.forUnit(mAdUnitId));
        });
    }

    void recordClick() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdClicked();
        });
    }

    public static class Image {
        private final Drawable mDrawable;

        Image(Drawable drawable) {
            mDrawable = drawable;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
