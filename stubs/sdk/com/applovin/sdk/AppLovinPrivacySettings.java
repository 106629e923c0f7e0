// Stand-in for the AppLovin SDK (old API): the user's consent setting, which the stand-in takes and ignores.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
