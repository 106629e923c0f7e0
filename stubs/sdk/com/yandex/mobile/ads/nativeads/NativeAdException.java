// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): thrown when a native ad can't be bound to its views.
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {
    public NativeAdException(String message) {
        super(message);
    }
}
