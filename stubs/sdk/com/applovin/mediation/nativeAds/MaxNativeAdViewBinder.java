// Stand-in for the AppLovin MAX SDK: names the layout of a native ad view and the ids of its asset views.
package com.applovin.mediation.nativeAds;

public class MaxNativeAdViewBinder {
    final int layoutResourceId;
    final int titleTextViewId;
    final int bodyTextViewId;
    final int advertiserTextViewId;
    final int iconImageViewId;
    final int mediaContentViewGroupId;
    final int callToActionButtonId;

    private MaxNativeAdViewBinder(Builder builder) {
        layoutResourceId = builder.mLayoutResourceId;
        titleTextViewId = builder.mTitleTextViewId;
        bodyTextViewId = builder.mBodyTextViewId;
        advertiserTextViewId = builder.mAdvertiserTextViewId;
        iconImageViewId = builder.mIconImageViewId;
        mediaContentViewGroupId = builder.mMediaContentViewGroupId;
        callToActionButtonId = builder.mCallToActionButtonId;
    }

    public static class Builder {
        private final int mLayoutResourceId;
        private int mTitleTextViewId;
        private int mBodyTextViewId;
        private int mAdvertiserTextViewId;
        private int mIconImageViewId;
        private int mMediaContentViewGroupId;
        private int mCallToActionButtonId;

        public Builder(int layoutResourceId) {
            mLayoutResourceId = layoutResourceId;
        }

        public Builder setTitleTextViewId(int id) {
            mTitleTextViewId = id;
            return this;
        }

        public Builder setBodyTextViewId(int id) {
            mBodyTextViewId = id;
            return this;
        }

        public Builder setAdvertiserTextViewId(int id) {
            mAdvertiserTextViewId = id;
            return this;
        }

        public Builder setIconImageViewId(int id) {
            mIconImageViewId = id;
            return this;
        }

        public Builder setMediaContentViewGroupId(int id) {
            mMediaContentViewGroupId = id;
            return this;
        }

        /**
         * The id is dropped, so no options view is ever placed, unlike the MAX SDK, which puts the
         * ad's choices icon in that container.
         */
        public Builder setOptionsContentViewGroupId(int id) {
            return this;
        }

        public Builder setCallToActionButtonId(int id) {
            mCallToActionButtonId = id;
            return this;
        }

        public MaxNativeAdViewBinder build() {
            return new MaxNativeAdViewBinder(this);
        }
    }
}
