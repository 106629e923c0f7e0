// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): the assets of a native ad. Texts derive from the ad
// unit id; the images are solid-colour bitmaps whose colours derive from it too.
package com.yandex.mobile.ads.nativeads;

import android.graphics.Bitmap;

public class NativeAdAssets {
    private static final String[] AGES = {"0+", "6+", "12+", "16+", "18+"};

    final String mTitle;
    final String mBody;
    final String mCallToAction;
    final String mDomain;
    final String mSponsored;
    final String mWarning;
    final String mAge;
    final NativeAdImage mFavicon;
    final NativeAdImage mIcon;
    final NativeAdImage mImage;

    NativeAdAssets(String adUnitId) {
        mTitle = "Yandex ad " + adUnitId;
        mBody = "Text of the Yandex ad " + adUnitId;
        mCallToAction = "Open " + adUnitId;
        mDomain = adUnitId.toLowerCase().replaceAll("[^a-z0-9]+", "-") + ".example.com";
        mSponsored = "Sponsored: " + adUnitId;
        mWarning = "Terms apply to " + adUnitId;
        mAge = AGES[Math.abs(adUnitId.hashCode() % AGES.length)];
        mFavicon = new NativeAdImage(solid(adUnitId, 1, 32, 32));
        mIcon = new NativeAdImage(solid(adUnitId, 2, 96, 96));
        mImage = new NativeAdImage(solid(adUnitId, 3, 320, 180));
    }

    private static Bitmap solid(String seed, int salt, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | ((seed.hashCode() * 31 + salt * 0x5A5A5A) & 0xFFFFFF));
        return bitmap;
    }

    public NativeAdImage getFavicon() {
        return mFavicon;
    }

    public NativeAdImage getIcon() {
        return mIcon;
    }
}
