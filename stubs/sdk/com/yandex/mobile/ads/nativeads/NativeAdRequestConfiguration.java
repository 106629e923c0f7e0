// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): a native ad request for one ad unit.
package com.yandex.mobile.ads.nativeads;

public final class NativeAdRequestConfiguration {
    final String mAdUnitId;

    private NativeAdRequestConfiguration(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static final class Builder {
        private final String mAdUnitId;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public NativeAdRequestConfiguration build() {
            return new NativeAdRequestConfiguration(mAdUnitId);
        }
    }
}
