/*
 * Runs the page's purchase. processBuySubscription reads product_id and starts ExtendedBilling's
 * purchase with a callback, and both callback branches end in answer, which reports the outcome to
 * the page. The activity and listener are held only until that answer, because answer clears them.
 * After the first answer the instance has no listener, so further answers send nothing.
 */
package com.galbeto.core.webapp.subscribe;

import android.app.Activity;

import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.utils.billing.ExtendedBilling;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * The page's "subscribe": buys the product named by params {"product_id": "..."} and answers
 * {'product_id': '...', 'purchased': true|false}, with an 'error' too when billing is unavailable
 * (then the unavailable message is shown as well).
 */
public class SubscribeMethod {
    private Activity mActivity;
    private WebViewListener mListener;
    private int mCallbackId;

    public SubscribeMethod(Activity activity, WebViewListener listener, int callbackId) {
        mActivity = activity;
        mListener = listener;
        mCallbackId = callbackId;
    }

    public void processBuySubscription(String params, int callbackId) {
        // The call's id replaces the one from the constructor, so the answer goes to this call's
        // callback.
        mCallbackId = callbackId;
        JsonObject json = JsonParser.parseString(params).getAsJsonObject();
        // Without product_id, null is passed to the purchase as the product id.
        String productId = json.has("product_id") ? json.get("product_id").getAsString() : null;

        ExtendedBilling.getInstance().purchase(mActivity, productId, new ExtendedBilling.PurchaseCallback() {
            @Override
            public void onPurchaseResult(boolean purchased) {
                answer(productId, purchased, null);
            }

            @Override
            public void onUnavailableServicesCallback(String error) {
                // When billing is unavailable the popup is shown first, and the page still gets
                // purchased false together with the error text.
                ExtendedBilling.getInstance().showUnavailableBillingPopup(mActivity);
                answer(productId, false, error);
            }
        });
    }

    private void answer(String productId, boolean purchased, String error) {
        if (mListener != null) {
            JsonObject result = new JsonObject();
            result.addProperty("product_id", productId);
            result.addProperty("purchased", purchased);
            if (error != null) {
                result.addProperty("error", error);
            }
            String resultJs = new Gson().toJson(result).replace("\"", "'");
            mListener.evaluateJavascript(String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, mCallbackId, resultJs));
        }
        mActivity = null;
        mListener = null;
    }
}
