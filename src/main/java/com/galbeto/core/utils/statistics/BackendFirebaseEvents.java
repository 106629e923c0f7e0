/*
 * Holds an event name and JSON params, converts the params to a Bundle and logs them to Firebase
 * Analytics under that name.
 */
package com.galbeto.core.utils.statistics;

import android.os.Bundle;

import com.galbeto.core.application.CoreApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * A Firebase Analytics event named by the backend (result.backendEventsFirebase), e.g.
 * {"name": "purchase", "params": {"currency": "USD", "value": 9.99}}. Numeric params are sent as
 * doubles, the others as strings.
 */
public class BackendFirebaseEvents {
    private String name;
    private JsonObject params;

    public void sendFirebaseEvent() {
        // With null params the event is logged with a null bundle, that is, with no parameters.
        Bundle bundle = null;
        if (params != null) {
            bundle = new Bundle();
            for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
                JsonElement value = entry.getValue();
                // For example, 9.99 is sent as a double and "USD" as a string; an object, array or
                // JSON null is sent as its JSON text.
                if (value.isJsonPrimitive() && ((JsonPrimitive) value).isNumber()) {
                    bundle.putDouble(entry.getKey(), value.getAsDouble());
                } else if (value.isJsonPrimitive()) {
                    bundle.putString(entry.getKey(), value.getAsString());
                } else {
                    bundle.putString(entry.getKey(), value.toString());
                }
            }
        }
        // Uses the application context, so it can be called without an activity.
        FirebaseAnalytics.getInstance(CoreApp.getAppContext()).logEvent(name, bundle);
    }
}
