// Stand-in for the Google Mobile Ads SDK (AdMob): the main media of a native ad (an image here).
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public class MediaContent {
    private final Drawable mMainImage;

    public MediaContent(Drawable mainImage) {
        mMainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mMainImage;
    }
}
