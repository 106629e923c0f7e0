// Stand-in for the AppLovin MAX SDK: a native ad view inflated from the binder's layout. A loader fills
// its asset views (texts derived from the unit id, solid-colour icon and media); its title and call to
// action report clicks, and the revenue is reported once it is attached to a window.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

/**
 * Fills its views with texts made from the unit id and with solid-colour bitmaps, unlike the MAX
 * SDK, which shows the served creative. The icon's hue is the id's hash modulo 360 and the media
 * takes the opposite hue, so a hash of -50 gives 310 and 130. Revenue is reported at most once per
 * render, and a released view reports none when attached again.
 */
public class MaxNativeAdView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MaxNativeAdViewBinder mBinder;
    private MaxAd mAd;
    private MaxAdRevenueListener mRevenueListener;
    private boolean mRevenueReported;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        mBinder = binder;
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
    }

    public Button getCallToActionButton() {
        return findViewById(mBinder.callToActionButtonId);
    }

    /**
     * Fills the asset views for a loaded ad; called by MaxNativeAdLoader.
     */
    void render(MaxAd ad, MaxNativeAdListener listener, MaxAdRevenueListener revenueListener) {
        mAd = ad;
        mRevenueListener = revenueListener;
        mRevenueReported = false;
        String unitId = ad.getAdUnitId();
        int hue = Math.floorMod(unitId.hashCode(), 360);
        setText(mBinder.titleTextViewId, "MAX ad " + unitId);
        setText(mBinder.bodyTextViewId, "Native ad served for the MAX unit " + unitId + ".");
        setText(mBinder.advertiserTextViewId, "Advertiser of " + unitId);
        setText(mBinder.callToActionButtonId, "Open " + unitId);
        View icon = findViewById(mBinder.iconImageViewId);
        if (icon instanceof ImageView) {
            ((ImageView) icon).setImageBitmap(solid(96, 96, Color.HSVToColor(new float[]{hue, 0.7f, 0.8f})));
        }
        View media = findViewById(mBinder.mediaContentViewGroupId);
        if (media instanceof ViewGroup) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(solid(640, 360, Color.HSVToColor(new float[]{(hue + 180) % 360, 0.5f, 0.9f})));
            ((ViewGroup) media).removeAllViews();
            ((ViewGroup) media).addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        for (int id : new int[]{mBinder.titleTextViewId, mBinder.callToActionButtonId}) {
            View view = findViewById(id);
            if (view != null) view.setOnClickListener(v -> mMainHandler.post(() -> listener.onNativeAdClicked(ad)));
        }
        if (isAttachedToWindow()) reportRevenue();
    }

    /**
     * Drops the ad: no revenue is reported for it any more.
     */
    void release() {
        mAd = null;
        mRevenueListener = null;
    }

    private void setText(int id, String text) {
        View view = findViewById(id);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    private static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAd != null) reportRevenue();
    }

    private void reportRevenue() {
        if (mRevenueReported) return;
        mRevenueReported = true;
        final MaxAd ad = mAd;
        final MaxAdRevenueListener listener = mRevenueListener;
        mMainHandler.post(() -> {
            if (listener != null) listener.onAdRevenuePaid(ad);
        });
    }
}
