// Stand-in for the Facebook Audience Network SDK: SDK initialisation.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /**
     * The stand-in needs no set-up: its ads load without it.
     */
    public static void initialize(Context context) {
    }
}
