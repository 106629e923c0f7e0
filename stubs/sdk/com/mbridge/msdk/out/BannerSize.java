// Stand-in for the Mintegral (MBridge) SDK: a banner size; the stand-in keeps its height in dp.
package com.mbridge.msdk.out;

public class BannerSize {
    final int height;

    /**
     * sizeType and width are dropped here, while the real BannerSize also uses sizeType to pick a
     * standard size.
     */
    public BannerSize(int sizeType, int width, int height) {
        this.height = height;
    }
}
