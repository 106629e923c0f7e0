/*
 * Answers the page's location call entirely inside the constructor. It first checks for either
 * location permission, then asks getLastKnownLocation for the newest cached fix across enabled
 * providers. A found fix becomes a single-quoted JSON object for the callback. The success flag in
 * SharedPrefs is written only when a location was found. No fresh fix is requested, so the answer
 * depends on what the device already holds.
 */
package com.galbeto.core.webapp.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The page's "get_location": answers the device's newest last known location
 * {'latitude': .., 'longitude': ..} and marks KEY_USER_LOCATION_RECEIVED_SUCCESS; without a
 * location permission {'error': 'no_permission'}, without a known location {'error': 'no_location'}.
 * It does not ask for the permission.
 */
public class GetLocationMethod {

    public GetLocationMethod(Activity activity, int callbackId, WebViewListener listener) {
        String result;
        if (!hasPermission(activity)) {
            result = "{'error': 'no_permission'}";
        } else {
            Location location = getLastKnownLocation(activity);
            if (location == null) {
                result = "{'error': 'no_location'}";
            } else {
                JsonObject json = new JsonObject();
                json.addProperty("latitude", location.getLatitude());
                json.addProperty("longitude", location.getLongitude());
                // Gson writes double quotes; swapping them gives the single-quoted form of the
                // other answers, e.g. {'latitude':1.5,'longitude':2.5}.
                result = new Gson().toJson(json).replace("\"", "'");
                SharedPrefs.getInstance().set(SharedPrefs.KEY_USER_LOCATION_RECEIVED_SUCCESS, true);
            }
        }

        if (listener != null) {
            listener.evaluateJavascript(String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, callbackId, result));
        }
    }

    private static boolean hasPermission(Context context) {
        // Either permission counts as granted; the check does not tell fine from coarse.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The newest of the enabled providers' last known locations, or null.
     */
    @SuppressLint("MissingPermission")
    private static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers; when none has a cached fix, best stays
        // null and the constructor answers no_location.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // The strict comparison keeps the first of two fixes with equal times; fixes stamped
            // 1000 and 2000 ms leave the one at 2000.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
