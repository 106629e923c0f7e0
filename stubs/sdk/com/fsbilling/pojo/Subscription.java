// Stand-in for the app's billing library (com.fsbilling, over Google Play Billing): a
// subscription, which always has a preferred offer.
package com.fsbilling.pojo;

public class Subscription extends Product {
    private final Offer mPreferredOffer;

    public Subscription(String id, Offer preferredOffer) {
        super(id);
        mPreferredOffer = preferredOffer;
    }

    public Offer getPreferredOffer() {
        return mPreferredOffer;
    }
}
