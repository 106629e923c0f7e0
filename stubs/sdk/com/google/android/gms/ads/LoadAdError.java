// Stand-in for the Google Mobile Ads SDK (AdMob): the error of a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /**
     * Unlike the SDK's, this takes no cause or ResponseInfo.
     */
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /**
     * The error the stand-in reports for a blank or null ad unit id.
     */
    public static LoadAdError forBlankUnit() {
        return new LoadAdError(1, "Invalid request: the ad unit id is blank", "com.google.android.gms.ads");
    }
}
