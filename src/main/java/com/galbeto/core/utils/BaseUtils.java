/*
 * Static helpers: the default locale and a check for Android 8.0 (API 26) or higher.
 */
package com.galbeto.core.utils;

import android.os.Build;

import java.util.Locale;

public class BaseUtils {

    /**
     * The device's current default locale, sent as the request locale and the locale cookie.
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static boolean isOreoAndHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
