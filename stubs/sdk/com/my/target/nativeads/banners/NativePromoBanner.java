// Stand-in for the myTarget SDK: the contents of a native promo ad. Texts derive from the slot id; the icon and
// image are solid-colour bitmaps.
package com.my.target.nativeads.banners;

import android.graphics.Bitmap;

import com.my.target.common.models.ImageData;

public class NativePromoBanner {
    private static final String[] AGES = {"0+", "6+", "12+", "16+", "18+"};

    private final String mTitle;
    private final String mDescription;
    private final String mDomain;
    private final String mCtaText;
    private final String mAgeRestrictions;
    private final ImageData mIcon;
    private final ImageData mImage;

    /**
     * Every text, rating and image is made from the slot id here, while the real banner's contents
     * come from the loaded ad; slot 7, for example, gets AGES[7 % 5], "12+".
     */
    public NativePromoBanner(int slotId) {
        mTitle = "myTarget ad " + slotId;
        mDescription = "Text of the myTarget ad " + slotId;
        mDomain = "slot" + slotId + ".example.com";
        mCtaText = "Open " + slotId;
        mAgeRestrictions = AGES[slotId % AGES.length];
        mIcon = new ImageData(solid(slotId, 1, 96, 96));
        mImage = new ImageData(solid(slotId, 2, 320, 180));
    }

    private static Bitmap solid(int seed, int salt, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | ((seed * 0x9E3779 + salt * 0x5A5A5A) & 0xFFFFFF));
        return bitmap;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getCtaText() {
        return mCtaText;
    }

    public String getAgeRestrictions() {
        return mAgeRestrictions;
    }

    public ImageData getIcon() {
        return mIcon;
    }

    public ImageData getImage() {
        return mImage;
    }
}
