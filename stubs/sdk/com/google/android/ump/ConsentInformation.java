// Stand-in for the Google User Messaging Platform SDK (UMP): the app's consent information.
// One consent state per app, kept in the app's preferences: REQUIRED until the consent form has
// been shown and dismissed, OBTAINED after that. An update always succeeds and the form is always
// available. Callbacks are posted to the main looper, as the real SDK does.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFS = "ump_stand_in";
    private static final String KEY_STATUS = "consent_status";

    /** Consent status values (compile-time constants, as in the SDK). */
    public @interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences mPrefs;

    ConsentInformation(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // The parameters and the failure listener are unused here; the SDK contacts its server and
        // may fail or report NOT_REQUIRED.
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        // With nothing stored this returns REQUIRED, while the SDK reports UNKNOWN (0), a value
        // this stub's ConsentStatus lacks.
        return mPrefs.getInt(KEY_STATUS, ConsentStatus.REQUIRED);
    }

    void setConsentStatus(int status) {
        mPrefs.edit().putInt(KEY_STATUS, status).apply();
    }
}
