// Stand-in for the app's billing library (com.fsbilling, over Google Play Billing): a one-time
// in-app item, whose offer may be missing (null).
package com.fsbilling.pojo;

public class InApp extends Product {
    private final Offer mOffer;

    public InApp(String id, Offer offer) {
        super(id);
        mOffer = offer;
    }

    public Offer getOffer() {
        return mOffer;
    }
}
