/*
 * Forwards the page's analytics event. send parses the stored params and rejects calls that lack a
 * category or an event. Otherwise it hands the event to MetricaManager for the YA_METRICS
 * provider, with an attribute map when one is given. The answer is built by answer with the stored
 * callback id and is skipped when there is no listener.
 */
package com.galbeto.core.webapp.metricastat;

import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;
import java.util.Map;

/**
 * The page's "metrica_stat": params {"category": "...", "event": "...", "params": {...}?} go to
 * MetricaManager; the page gets {'status': 'ok'}, or {'error': 'no_event'} when category or event
 * is missing.
 */
public class MetricaStatMethod {
    private final String mParams;
    private final WebViewListener mListener;
    private final int mCallbackId;

    public MetricaStatMethod(String params, WebViewListener listener, int callbackId) {
        mParams = params;
        mListener = listener;
        mCallbackId = callbackId;
    }

    public void send() {
        JsonObject json = JsonParser.parseString(mParams).getAsJsonObject();
        if (!json.has("category") || !json.has("event")) {
            answer("{'error': 'no_event'}");
            return;
        }
        String category = json.get("category").getAsString();
        String event = json.get("event").getAsString();
        // A params value that is not a JSON object, such as a string or an array, is ignored, and
        // the event goes out without attributes instead of failing.
        if (json.has("params") && json.get("params").isJsonObject()) {
            // Gson turns the object into a map of plain Java values; numbers become Double, so
            // {"n": 2} arrives as 2.0.
            Map<String, Object> params = new Gson().fromJson(json.get("params"),
                    new TypeToken<Map<String, Object>>() {
                    }.getType());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, category, event, params);
        } else {
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, category, event);
        }
        answer("{'status': 'ok'}");
    }

    private void answer(String result) {
        if (mListener != null) {
            mListener.evaluateJavascript(String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, mCallbackId, result));
        }
    }
}
