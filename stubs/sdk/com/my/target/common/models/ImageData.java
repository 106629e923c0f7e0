// Stand-in for the myTarget SDK: an image of a native banner.
package com.my.target.common.models;

import android.graphics.Bitmap;

public class ImageData {
    private final Bitmap mBitmap;

    /**
     * This stub wraps a ready bitmap, while the real ImageData is built from a URL and its bitmap
     * can be null until it is loaded.
     */
    public ImageData(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
