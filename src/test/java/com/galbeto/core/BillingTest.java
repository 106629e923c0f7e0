/*
 * Runs the page's get_pricies and subscribe calls against FsBillingClient, whose static switches
 * decide whether billing is available and whether a purchase completes. The answers are read back
 * from the callback scripts. An unavailable billing service also shows an alert dialog with the
 * billing_unavailable text.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.fsbilling.FsBillingClient;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: the page's prices and purchases against the billing stand-in's catalogue. */
public class BillingTest extends AppTestCase {

    @After
    public void billingAvailableAgain() {
        // These switches are static, so without this reset they would carry into later tests.
        FsBillingClient.setBillingAvailable(true);
        FsBillingClient.setPurchasesCompleted(false);
    }

    @Test
    public void pricesOfEveryProductKindTheCatalogueHas() {
        WebViewActivity activity = startApp();
        page(activity, "get_pricies",
                "{\"product_list\":[\"coins_gift\",\"premium_month\",\"no_such_item\",\"coins_100\"]}", 1);
        String prefix = "window.webviewBridgeJs.callback(1, ";
        // The price answer is expected to be the last script evaluated.
        String script = scripts().get(scripts().size() - 1);
        assertTrue(script, script.startsWith(prefix));
        // Strips the prefix and the closing ");" (the last two characters). For example,
        // "window.webviewBridgeJs.callback(1, [..]);" leaves "[..]".
        JsonArray prices = JsonParser.parseString(script.substring(prefix.length(), script.length() - 2)).getAsJsonArray();
        // Four ids are asked for. The unknown no_such_item is dropped, and the other three come
        // back in the order requested.
        assertEquals(3, prices.size());
        // An in-app item without an offer, a subscription, an in-app item with an offer.
        assertPrice(prices.get(0).getAsJsonObject(), "coins_gift", 0, "", "", "0");
        // 9.99 USD times 1,000,000 micros gives 9990000. The period P1M marks the subscription.
        assertPrice(prices.get(1).getAsJsonObject(), "premium_month", 9990000, "USD", "P1M", "$9.99");
        assertPrice(prices.get(2).getAsJsonObject(), "coins_100", 1490000, "USD", "", "$1.49");

        page(activity, "get_pricies", "{}", 2);
        // A request without product_list answers with an empty array.
        assertTrue(scripted("callback(2, []);"));
    }

    @Test
    public void subscribeIsNotPurchasedAndUnavailableBillingShowsThePopup() {
        WebViewActivity activity = startApp();
        // Purchases do not complete by default, so subscribe answers purchased false.
        page(activity, "subscribe", "{\"product_id\":\"premium_month\"}", 1);
        assertTrue(scripted("callback(1, {'product_id':'premium_month','purchased':false});"));
        FsBillingClient.setPurchasesCompleted(true);
        page(activity, "subscribe", "{\"product_id\":\"premium_month\"}", 4);
        assertTrue(scripted("callback(4, {'product_id':'premium_month','purchased':true});"));

        FsBillingClient.setBillingAvailable(false);
        page(activity, "get_pricies", "{\"product_list\":[\"premium_month\"]}", 2);
        // With billing unavailable, the price request answers error code 101 and also shows the
        // popup.
        assertTrue(scripted("callback(2, {error : {code: 101, description: 'error in request'}});"));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.billing_unavailable),
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        // Dismissed so the later check has to see a newly shown dialog, not this one.
        popup.dismiss();

        page(activity, "subscribe", "{\"product_id\":\"premium_week\"}", 3);
        // subscribe also reports billing_unavailable and shows the popup again.
        assertTrue(scripted("callback(3, {'product_id':'premium_week','purchased':false,'error':'billing_unavailable'});"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void assertPrice(JsonObject price, String id, long micros, String currency, String period, String text) {
        assertEquals(id, price.get("productId").getAsString());
        assertEquals(micros, price.get("price_amount_micros").getAsLong());
        assertEquals(currency, price.get("price_currency_code").getAsString());
        assertEquals(period, price.get("subscriptionPeriod").getAsString());
        assertEquals(text, price.get("price").getAsString());
    }
}
