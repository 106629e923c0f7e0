// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): why a load failed.
package com.yandex.mobile.ads.common;

public class AdRequestError {
    public static final int INVALID_REQUEST = 2;

    private final String mDescription;

    /**
     * code is dropped here, while the real class returns it from getCode().
     */
    public AdRequestError(int code, String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
