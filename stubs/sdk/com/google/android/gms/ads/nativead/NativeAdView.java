// Stand-in for the Google Mobile Ads SDK (AdMob): the container a native ad is shown in. It keeps the
// asset views, makes them report clicks once setNativeAd is called, and records the impression when it
// is attached to a window with an ad set.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View mAdvertiserView;
    private View mBodyView;
    private View mCallToActionView;
    private View mHeadlineView;
    private View mIconView;
    private View mImageView;
    private View mPriceView;
    private View mStarRatingView;
    private View mStoreView;
    private MediaView mMediaView;
    private NativeAd mNativeAd;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;
        View[] assets = {mAdvertiserView, mBodyView, mCallToActionView, mHeadlineView, mIconView, mImageView, mMediaView};
        for (View asset : assets) {
            if (asset != null) asset.setOnClickListener(v -> nativeAd.recordClick());
        }
        if (isAttachedToWindow()) nativeAd.recordImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attachment to a window counts as the impression here, while the SDK waits until the ad
        // is actually shown on screen.
        if (mNativeAd != null) mNativeAd.recordImpression();
    }

    public void setAdvertiserView(View view) {
        mAdvertiserView = view;
    }

    public View getAdvertiserView() {
        return mAdvertiserView;
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    public View getBodyView() {
        return mBodyView;
    }

    public void setCallToActionView(View view) {
        mCallToActionView = view;
    }

    public View getCallToActionView() {
        return mCallToActionView;
    }

    public void setHeadlineView(View view) {
        mHeadlineView = view;
    }

    public View getHeadlineView() {
        return mHeadlineView;
    }

    public void setIconView(View view) {
        mIconView = view;
    }

    public View getIconView() {
        return mIconView;
    }

    public void setImageView(View view) {
        mImageView = view;
    }

    public View getImageView() {
        return mImageView;
    }

    public void setPriceView(View view) {
        mPriceView = view;
    }

    public View getPriceView() {
        return mPriceView;
    }

    public void setStarRatingView(View view) {
        mStarRatingView = view;
    }

    public View getStarRatingView() {
        return mStarRatingView;
    }

    public void setStoreView(View view) {
        mStoreView = view;
    }

    public View getStoreView() {
        return mStoreView;
    }

    public void setMediaView(MediaView view) {
        mMediaView = view;
    }

    public MediaView getMediaView() {
        return mMediaView;
    }
}
