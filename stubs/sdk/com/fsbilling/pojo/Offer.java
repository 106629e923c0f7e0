// Stand-in for the app's billing library (com.fsbilling, over Google Play Billing): the price
// offer of a product. The billing period is an ISO 8601 period (e.g. "P1M"), null for in-app items.
package com.fsbilling.pojo;

public class Offer {
    private final long mPriceAmountMicros;
    private final String mCurrency;
    private final String mBillingPeriod;
    private final String mPrice;

    public Offer(long priceAmountMicros, String currency, String billingPeriod, String price) {
        mPriceAmountMicros = priceAmountMicros;
        mCurrency = currency;
        mBillingPeriod = billingPeriod;
        mPrice = price;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getBillingPeriod() {
        return mBillingPeriod;
    }

    public String getPrice() {
        return mPrice;
    }
}
