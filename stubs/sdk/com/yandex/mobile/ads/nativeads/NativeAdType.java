// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): the kinds of native ad.
package com.yandex.mobile.ads.nativeads;

public enum NativeAdType {
    APP_INSTALL, CONTENT, MEDIA
}
