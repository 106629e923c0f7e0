/*
 * Lazily creates one shared instance that owns a single FsBillingClient and adapts its product and
 * purchase listeners to the app's callback interfaces. Both the query and the purchase route the
 * client's error callback to onUnavailableServicesCallback, so callers handle every failure in one
 * place. showUnavailableBillingPopup gives callers a ready dialog for that case.
 */
package com.galbeto.core.utils.billing;

import android.app.Activity;
import android.app.AlertDialog;

import com.fsbilling.FsBillingClient;
import com.fsbilling.pojo.Product;
import com.galbeto.core.R;

import java.util.List;

/**
 * The app's access to billing (com.fsbilling): product prices for the page, purchases, and the
 * message shown when billing is unavailable. Callbacks arrive on the main thread.
 */
public class ExtendedBilling {
    private static ExtendedBilling instance;

    /**
     * One client for the whole process, since getInstance always returns the same object.
     */
    private final FsBillingClient mClient = new FsBillingClient();

    public interface BillingCallback {
        void call(List<Product> products);

        void success();

        void onUnavailableServicesCallback(String error);
    }

    public interface PurchaseCallback {
        void onPurchaseResult(boolean purchased);

        void onUnavailableServicesCallback(String error);
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ExtendedBilling getInstance() {
        if (instance == null) {
            instance = new ExtendedBilling();
        }
        return instance;
    }

    /**
     * Answers the products billing knows among productIds, or the error when billing is
     * unavailable.
     */
    public void getPrices(List<String> productIds, BillingCallback callback) {
        mClient.queryProducts(productIds, new FsBillingClient.ProductsListener() {
            @Override
            public void onProducts(List<Product> products) {
                // The product list is forwarded as given, without filtering or reordering.
                callback.call(products);
            }

            @Override
            public void onError(String error) {
                callback.onUnavailableServicesCallback(error);
            }
        });
    }

    /**
     * Starts the purchase of productId and answers whether it was paid.
     */
    public void purchase(Activity activity, String productId, PurchaseCallback callback) {
        mClient.launchPurchase(activity, productId, new FsBillingClient.PurchaseListener() {
            @Override
            public void onPurchaseResult(String id, boolean paid) {
                // The product id reported by the client is dropped; the callback receives only the
                // paid flag.
                callback.onPurchaseResult(paid);
            }

            @Override
            public void onError(String error) {
                callback.onUnavailableServicesCallback(error);
            }
        });
    }

    /**
     * Tells the user that purchases are unavailable. Does nothing without a live activity.
     */
    public void showUnavailableBillingPopup(Activity activity) {
        // Showing a dialog on a finishing activity can fail to attach its window, so the call is
        // skipped then.
        if (activity == null || activity.isFinishing()) return;
        // The OK button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.billing_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
