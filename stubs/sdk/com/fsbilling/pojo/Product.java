// Stand-in for the app's billing library (com.fsbilling, over Google Play Billing): a product of
// the store catalogue, a Subscription or an InApp item.
package com.fsbilling.pojo;

public abstract class Product {
    private final String mId;

    protected Product(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
