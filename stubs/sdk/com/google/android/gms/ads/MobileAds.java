// Stand-in for the Google Mobile Ads SDK (AdMob): SDK start-up; the stand-in has nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
        // Loads work without it in the stand-in.
    }
}
