// Stand-in for the Unity Ads SDK: why a banner failed to load.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    /**
     * The message is dropped here, while the real class keeps it in its errorMessage field.
     */
    public BannerErrorInfo(String errorMessage) {
    }
}
