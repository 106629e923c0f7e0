// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): a loaded native ad. Its type follows the ad unit id
// ("app" in the id: APP_INSTALL; "image" or "media": MEDIA; otherwise CONTENT). bindNativeAd puts the texts into
// the bound TextViews and the bitmaps into the bound image views, wires clicks on the bound views to the
// NativeAdEventListener and reports the impression once; listener calls run on the main looper.
package com.yandex.mobile.ads.nativeads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.yandex.mobile.ads.common.ImpressionData;

public class NativeAd {
    private final NativeAdType mAdType;
    private final NativeAdAssets mAssets;
    private NativeAdEventListener mListener;
    private boolean mImpressionReported;

    /**
     * "app" is checked first, so an id holding both "app" and "image" gives APP_INSTALL; the real
     * SDK takes the type from the loaded ad, not from the id.
     */
    NativeAd(String adUnitId) {
        String id = adUnitId.toLowerCase();
        if (id.contains("app")) {
            mAdType = NativeAdType.APP_INSTALL;
        } else if (id.contains("image") || id.contains("media")) {
            mAdType = NativeAdType.MEDIA;
        } else {
            mAdType = NativeAdType.CONTENT;
        }
        mAssets = new NativeAdAssets(adUnitId);
    }

    public NativeAdType getAdType() {
        return mAdType;
    }

    public NativeAdAssets getAdAssets() {
        return mAssets;
    }

    public void setNativeAdEventListener(NativeAdEventListener listener) {
        mListener = listener;
    }

    public void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException {
        if (binder.mNativeAdView == null) {
            throw new NativeAdException("NativeAdView is not set in the binder");
        }
        setText(binder.mTitleView, mAssets.mTitle);
        setText(binder.mBodyView, mAssets.mBody);
        setText(binder.mCallToActionView, mAssets.mCallToAction);
        setText(binder.mDomainView, mAssets.mDomain);
        setText(binder.mSponsoredView, mAssets.mSponsored);
        setText(binder.mWarningView, mAssets.mWarning);
        setText(binder.mAgeView, mAssets.mAge);
        if (binder.mIconView != null) binder.mIconView.setImageBitmap(mAssets.mIcon.getBitmap());
        if (binder.mMediaView != null) binder.mMediaView.setImage(mAssets.mImage.getBitmap());

        View[] clickable = {binder.mTitleView, binder.mBodyView, binder.mCallToActionView, binder.mIconView, binder.mMediaView};
        for (View view : clickable) {
            if (view != null) view.setOnClickListener(v -> onClick());
        }
        // One impression per ad, however often it is bound.
        if (mImpressionReported) return;
        // Reported on bind here, while the real SDK waits until the bound view is actually
        // visible.
        mImpressionReported = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) mListener.onImpression(new ImpressionData() {
            });
        });
    }

    private static void setText(TextView view, String text) {
        if (view != null) view.setText(text);
    }

    /**
     * A click opens the advertiser's page in the real SDK: clicked, left the app, then back.
     */
    private void onClick() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (mListener == null) return;
            mListener.onAdClicked();
            mListener.onLeftApplication();
        });
        handler.post(() -> {
            if (mListener != null) mListener.onReturnedToApplication();
        });
    }
}
