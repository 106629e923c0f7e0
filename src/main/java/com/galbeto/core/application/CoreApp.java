/*
 * Works out the backend host, the request signer and the device and user ids from the app's
 * preferences and resources. The regular SharedPrefs instance holds the stage switch and the user
 * id. The persistent instance holds the international flag, the backend id and the generated
 * device id. Every helper is static and goes through getAppContext(), so none of them can be
 * called before the application context exists.
 */
package com.galbeto.core.application;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cloud.itpub.api.PNDSign;

import com.galbeto.core.R;
import com.galbeto.core.utils.SharedPrefs;

import java.util.UUID;

/**
 * The Application class of the app. BaseApp.onCreate does all of the start-up; this class adds the
 * static helpers for the backend host, the request signer and the device and user ids.
 */
public class CoreApp extends BaseApp {
    /**
     * Key in the persistent prefs for the fallback UUID of getDeviceId_2, which keeps that id
     * across launches once it is written.
     */
    private static final String KEY_GENERATED_DEVICE_ID = "generatedDeviceId";
    /**
     * Created on the first getPndSign call and reused for the rest of the process.
     */
    private static PNDSign sPndSign;

    /**
     * The OAPI host without scheme: the stage domain when the config enabled a stage and named its
     * domain; for an international user the host of backend internationalBackendId in
     * R.array.international_oapi_domains (id 1 first); otherwise the host of R.string.oapi_domain.
     */
    public static String getDomain() {
        SharedPrefs prefs = SharedPrefs.getInstance();
        String stageDomain = prefs.get(SharedPrefs.KEY_STAGE_DOMAIN);
        // The stage override wins only when the flag is on and a non-empty domain is stored; with
        // the flag on but no domain, the normal choice applies.
        if (prefs.getBoolean(SharedPrefs.KEY_STAGE_ENABLED) && !TextUtils.isEmpty(stageDomain)) {
            return stageDomain;
        }
        if (isInternational()) {
            String[] domains = getAppContext().getResources().getStringArray(R.array.international_oapi_domains);
            // Backend ids start at 1, so an id of 2 reads index 1, the second entry; the stored id
            // must lie between 1 and the array length.
            return domains[SharedPrefs.getPersistInstance().getInt(SharedPrefs.KEY_INTERNATIONAL_BACKEND_ID) - 1];
        }
        return getAppContext().getString(R.string.oapi_domain);
    }

    public static boolean isPNDTrackerDeviceInfoInited() {
        return isPNDTrackerDeviceInfoInited;
    }

    /**
     * Signs the OAPI request JSON (header sm-secret-sign) with R.string.pnd_sign_key.
     */
    public static synchronized PNDSign getPndSign() {
        // The method is synchronized, so two threads calling at the same time still create only
        // one signer.
        if (sPndSign == null) {
            sPndSign = new PNDSign(getAppContext().getString(R.string.pnd_sign_key));
        }
        return sPndSign;
    }

    public static int getAppId() {
        return APP_SERVICE_ID;
    }

    /**
     * Device query parameters for OAuth URLs, e.g. "&device_id=...&device=Google%20Pixel&os_version=14".
     */
    public static String deviceParams() {
        // Each value goes through Uri.encode, so a space in the model becomes %20 and the string
        // can be appended to a URL that already has a query.
        return "&device_id=" + Uri.encode(getDeviceId_2())
                + "&device=" + Uri.encode(Build.MANUFACTURER + " " + Build.MODEL)
                + "&os_version=" + Uri.encode(Build.VERSION.RELEASE);
    }

    /**
     * The Android id of the device; where there is none, a random UUID kept in the persistent
     * prefs.
     */
    public static String getDeviceId_2() {
        String id = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may come back null or empty, and both cases fall back to the generated id.
        if (TextUtils.isEmpty(id)) {
            SharedPrefs persist = SharedPrefs.getPersistInstance();
            id = persist.get(KEY_GENERATED_DEVICE_ID);
            // A UUID is generated only when none is stored, so it is made once and every later
            // call returns the same value.
            if (id == null) {
                id = UUID.randomUUID().toString();
                persist.set(KEY_GENERATED_DEVICE_ID, id);
            }
        }
        return id;
    }

    /**
     * The user id saved by the page (bridge save_uid), or null.
     */
    public static String getUserIdString() {
        return SharedPrefs.getInstance().get(SharedPrefs.KEY_USER_ID_PREF);
    }

    public static boolean isInternational() {
        return SharedPrefs.getPersistInstance().getBoolean(SharedPrefs.KEY_INTERNATIONAL);
    }

    public static void setInternational(boolean international) {
        SharedPrefs persist = SharedPrefs.getPersistInstance();
        // KEY_INTERNATIONAL_SET is written as true on every call, even when international is
        // false, which marks that a choice has been stored.
        persist.set(SharedPrefs.KEY_INTERNATIONAL, international);
        persist.set(SharedPrefs.KEY_INTERNATIONAL_SET, true);
    }
}
