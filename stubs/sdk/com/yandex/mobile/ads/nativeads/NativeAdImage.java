// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): an image asset of a native ad.
package com.yandex.mobile.ads.nativeads;

import android.graphics.Bitmap;

public class NativeAdImage {
    private final Bitmap mBitmap;

    NativeAdImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
