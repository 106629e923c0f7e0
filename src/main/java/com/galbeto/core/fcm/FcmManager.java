/*
 * Runs one registration flow for the push token. register and renewToken fetch a token from
 * Firebase Messaging, and the service passes new tokens to onNewToken; all three end in sendToken.
 * sendToken checks the stored registration id and the SENT_TOKEN_TO_SERVER flag, so repeats of the
 * same token send no request. The prefs are written only in the success callback, so a failed send
 * changes nothing and the next call tries again.
 */
package com.galbeto.core.fcm;

import android.app.Activity;

import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.utils.SharedPrefs;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;

/**
 * Registers the Firebase Messaging token with the backend (user.setPushToken, field token). A
 * token is sent once: after a successful send it is kept as the registration id with
 * SENT_TOKEN_TO_SERVER set.
 */
public class FcmManager {
    /**
     * Created lazily by getInstance; the private constructor keeps this the only instance.
     */
    private static FcmManager instance;

    private FcmManager() {
    }

    public static synchronized FcmManager getInstance() {
        if (instance == null) {
            instance = new FcmManager();
        }
        return instance;
    }

    /**
     * Sends the current token unless that very token was already sent. The token is handled on the
     * activity's UI thread.
     */
    public void register(Activity activity) {
        // runOnUiThread serves as the executor, so the callback runs on the main thread; a failed
        // task is dropped without a retry.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(activity::runOnUiThread, task -> {
            if (task.isSuccessful()) {
                sendToken(task.getResult());
            }
        });
    }

    /**
     * Drops the current token and registers a new one.
     */
    public void renewToken() {
        // addOnCompleteListener runs whether or not the deletion succeeded, so a new token is
        // requested in both cases.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(deleted -> {
            // Both stored values are cleared first so that sendToken sends the next token even if
            // Firebase returns the same string as before.
            SharedPrefs.getInstance().clearRegistrationId();
            SharedPrefs.getInstance().remove(SharedPrefs.SENT_TOKEN_TO_SERVER);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    sendToken(task.getResult());
                }
            });
        });
    }

    /**
     * A new token from the messaging service.
     */
    public void onNewToken(String token) {
        sendToken(token);
    }

    private void sendToken(final String token) {
        final SharedPrefs prefs = SharedPrefs.getInstance();
        // A token is skipped only when it equals the stored id and the sent flag is set; a changed
        // token, or the same token with the flag cleared, is sent.
        if (token == null || (token.equals(prefs.getRegistrationId()) && prefs.getBoolean(SharedPrefs.SENT_TOKEN_TO_SERVER))) {
            return;
        }
        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("token", token);
        new OapiRequest("user.setPushToken", parameters).send(new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement response) {
                prefs.setRegistrationId(token);
                prefs.set(SharedPrefs.SENT_TOKEN_TO_SERVER, true);
            }

            // Errors are ignored; because nothing was stored, the token is sent again on the next
            // register or new-token call.
            @Override
            public void onError(OapiRequest.OapiError error) {
            }
        });
    }
}
