// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): the SDK entry point. Holds only what the app calls.
package com.yandex.mobile.ads.common;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * The real SDK draws an error marker over badly bound ads when this is on; the stand-in draws none.
     */
    public static void enableDebugErrorIndicator(boolean enabled) {
    }
}
