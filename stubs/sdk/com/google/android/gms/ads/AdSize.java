// Stand-in for the Google Mobile Ads SDK (AdMob): a banner size in dp.
package com.google.android.gms.ads;

public class AdSize {
    final int mHeightDp;

    /**
     * The width is dropped here, while the SDK's AdSize keeps it for getWidth().
     */
    private AdSize(int widthDp, int heightDp) {
        mHeightDp = heightDp;
    }

    /**
     * The stand-in's inline adaptive banner takes the full width and the maximum height.
     */
    public static AdSize getInlineAdaptiveBannerAdSize(int widthDp, int maxHeightDp) {
        return new AdSize(widthDp, maxHeightDp);
    }
}
