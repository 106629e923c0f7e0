/*
 * Dispatches the page's tracker call inside the constructor. The method name picks logEvent or
 * setUserId on PNDTracker, each given the value string. Anything else, including a missing method,
 * gives unknown_method. The answer reaches the callback only when a listener exists.
 */
package com.galbeto.core.webapp.pndtracker;

import cloud.itpub.api.PNDTracker;

import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * The page's "pnd_tracker": params {"method": "logEvent" | "setUserId", "value": "..."} make that
 * tracker call; the page gets {'status': 'ok'}, or {'error': 'unknown_method'} for any other call.
 */
public class PndTrackerMethod {

    public PndTrackerMethod(WebViewListener listener, int callbackId, String params) {
        JsonObject json = JsonParser.parseString(params).getAsJsonObject();
        // A missing method becomes the empty string, which falls to the default branch; a missing
        // value is passed on as null.
        String method = json.has("method") ? json.get("method").getAsString() : "";
        String value = json.has("value") ? json.get("value").getAsString() : null;

        String result;
        switch (method) {
            case "logEvent":
                PNDTracker.getInstance().logEvent(value);
                result = "{'status': 'ok'}";
                break;
            case "setUserId":
                PNDTracker.getInstance().setUserId(value);
                result = "{'status': 'ok'}";
                break;
            default:
                result = "{'error': 'unknown_method'}";
                break;
        }

        if (listener != null) {
            listener.evaluateJavascript(String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, callbackId, result));
        }
    }
}
