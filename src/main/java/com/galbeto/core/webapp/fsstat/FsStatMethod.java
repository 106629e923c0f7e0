/*
 * Handles the page's counter call. send parses the params given to the constructor as a JSON
 * object and answers no_field when the counter id is missing. Otherwise it raises the counter
 * through Statistic and answers ok. Every answer goes through answer, which fills the shared JS
 * template with the stored callback id, and it is only sent when a listener is present.
 */
package com.galbeto.core.webapp.fsstat;

import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * The page's "fs_stat": params {"field": <counter id>, "value": n?} raise that statistics counter
 * by value (1 when absent); the page gets {'status': 'ok'}, or {'error': 'no_field'} when the
 * field is missing.
 */
public class FsStatMethod {
    private final String mParams;
    private final WebViewListener mListener;
    private final int mCallbackId;

    public FsStatMethod(String params, WebViewListener listener, int callbackId) {
        mParams = params;
        mListener = listener;
        mCallbackId = callbackId;
    }

    public void send() {
        JsonObject json = JsonParser.parseString(mParams).getAsJsonObject();
        if (!json.has("field")) {
            answer("{'error': 'no_field'}");
            return;
        }
        String field = json.get("field").getAsString();
        // A value of 3 raises the counter by 3; with no value the step is 1.
        int value = json.has("value") ? json.get("value").getAsInt() : 1;
        Statistic.getInstance().increment(field, value);
        answer("{'status': 'ok'}");
    }

    private void answer(String result) {
        if (mListener != null) {
            mListener.evaluateJavascript(String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, mCallbackId, result));
        }
    }
}
