// Stand-in for the Google User Messaging Platform SDK (UMP): a loaded consent form. Showing it
// records the consent as OBTAINED and reports the form dismissed (no error) on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation mConsentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        mConsentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissedListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // No form is displayed, so the status becomes OBTAINED with no user choice, unlike the
            // real form, which stores the user's answers.
            mConsentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            dismissedListener.onConsentFormDismissed(null);
        });
    }
}
