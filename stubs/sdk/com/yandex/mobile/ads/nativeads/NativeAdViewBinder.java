// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): which views of a NativeAdView show which asset.
// The setters are deliberately not overloaded (the app passes findViewById results straight in).
package com.yandex.mobile.ads.nativeads;

import android.widget.ImageView;
import android.widget.TextView;

public final class NativeAdViewBinder {
    final NativeAdView mNativeAdView;
    final TextView mAgeView;
    final TextView mWarningView;
    final TextView mBodyView;
    final TextView mDomainView;
    final ImageView mIconView;
    final TextView mSponsoredView;
    final TextView mTitleView;
    final MediaView mMediaView;
    final TextView mCallToActionView;

    private NativeAdViewBinder(Builder builder) {
        mNativeAdView = builder.mNativeAdView;
        mAgeView = builder.mAgeView;
        mWarningView = builder.mWarningView;
        mBodyView = builder.mBodyView;
        mDomainView = builder.mDomainView;
        mIconView = builder.mIconView;
        mSponsoredView = builder.mSponsoredView;
        mTitleView = builder.mTitleView;
        mMediaView = builder.mMediaView;
        mCallToActionView = builder.mCallToActionView;
    }

    public static final class Builder {
        private final NativeAdView mNativeAdView;
        private TextView mAgeView;
        private TextView mWarningView;
        private TextView mBodyView;
        private TextView mDomainView;
        private ImageView mIconView;
        private TextView mSponsoredView;
        private TextView mTitleView;
        private MediaView mMediaView;
        private TextView mCallToActionView;

        public Builder(NativeAdView nativeAdView) {
            mNativeAdView = nativeAdView;
        }

        public Builder setAgeView(TextView view) {
            mAgeView = view;
            return this;
        }

        public Builder setWarningView(TextView view) {
            mWarningView = view;
            return this;
        }

        public Builder setBodyView(TextView view) {
            mBodyView = view;
            return this;
        }

        public Builder setDomainView(TextView view) {
            mDomainView = view;
            return this;
        }

        public Builder setIconView(ImageView view) {
            mIconView = view;
            return this;
        }

        public Builder setSponsoredView(TextView view) {
            mSponsoredView = view;
            return this;
        }

        public Builder setTitleView(TextView view) {
            mTitleView = view;
            return this;
        }

        public Builder setMediaView(MediaView view) {
            mMediaView = view;
            return this;
        }

        public Builder setCallToActionView(TextView view) {
            mCallToActionView = view;
            return this;
        }

        public Builder setFeedbackView(ImageView view) {
            // The view is dropped, so the bound ad gets no feedback control, while the SDK's
            // binder keeps this view for the ad's feedback button.
            return this;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(this);
        }
    }
}
