// Stand-in for the app's billing library (com.fsbilling, over Google Play Billing): the client
// that queries products and launches purchases. Products come from the catalogue resource
// /fsbilling-catalogue.json (stubs/resources); requested ids it does not list are left out. Every
// purchase is answered unpaid, unless a test calls setPurchasesCompleted(true); a test can also make
// billing unavailable with setBillingAvailable(false). Results are posted to the main looper.
package com.fsbilling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fsbilling.pojo.InApp;
import com.fsbilling.pojo.Offer;
import com.fsbilling.pojo.Product;
import com.fsbilling.pojo.Subscription;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FsBillingClient {
    private static final String CATALOGUE = "/fsbilling-catalogue.json";
    private static final String ERROR_UNAVAILABLE = "billing_unavailable";

    private static volatile boolean sBillingAvailable = true;
    private static volatile boolean sPurchasesCompleted = false;

    public interface ProductsListener {
        void onProducts(List<Product> products);

        void onError(String error);
    }

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);

        void onError(String error);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Map<String, Product> mCatalogue;

    /** For tests only: false makes every query and purchase fail as billing unavailable. */
    public static void setBillingAvailable(boolean available) {
        sBillingAvailable = available;
    }

    /** For tests only: true makes purchases of catalogue products complete as paid. */
    public static void setPurchasesCompleted(boolean completed) {
        sPurchasesCompleted = completed;
    }

    /**
     * The catalogue products among the requested ids, in the requested order.
     */
    public void queryProducts(List<String> productIds, ProductsListener listener) {
        if (!sBillingAvailable) {
            mMainHandler.post(() -> listener.onError(ERROR_UNAVAILABLE));
            return;
        }
        Map<String, Product> catalogue = getCatalogue();
        List<Product> products = new ArrayList<>();
        for (String id : productIds) {
            Product product = catalogue.get(id);
            if (product != null) products.add(product);
        }
        mMainHandler.post(() -> listener.onProducts(products));
    }

    /**
     * Buys one product. It is paid only when the catalogue lists it and a test completed purchases.
     */
    public void launchPurchase(Activity activity, String productId, PurchaseListener listener) {
        if (!sBillingAvailable) {
            mMainHandler.post(() -> listener.onError(ERROR_UNAVAILABLE));
            return;
        }
        boolean paid = sPurchasesCompleted && getCatalogue().containsKey(productId);
        mMainHandler.post(() -> listener.onPurchaseResult(productId, paid));
    }

    private synchronized Map<String, Product> getCatalogue() {
        if (mCatalogue != null) return mCatalogue;
        Map<String, Product> catalogue = new LinkedHashMap<>();
        try (InputStream in = FsBillingClient.class.getResourceAsStream(CATALOGUE)) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("subscriptions")) {
                JsonObject item = element.getAsJsonObject();
                String id = item.get("id").getAsString();
                catalogue.put(id, new Subscription(id, readOffer(item.getAsJsonObject("offer"))));
            }
            for (JsonElement element : root.getAsJsonArray("in_apps")) {
                JsonObject item = element.getAsJsonObject();
                String id = item.get("id").getAsString();
                Offer offer = item.has("offer") ? readOffer(item.getAsJsonObject("offer")) : null;
                catalogue.put(id, new InApp(id, offer));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the billing catalogue " + CATALOGUE, e);
        }
        mCatalogue = catalogue;
        return catalogue;
    }

    private static Offer readOffer(JsonObject offer) {
        return new Offer(
                offer.get("price_amount_micros").getAsLong(),
                offer.get("currency").getAsString(),
                offer.has("billing_period") ? offer.get("billing_period").getAsString() : null,
                offer.get("price").getAsString());
    }
}
