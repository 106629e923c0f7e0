// Stand-in for the Google Mobile Ads SDK (AdMob): the value of a paid event, in micros of the currency.
package com.google.android.gms.ads;

public class AdValue {
    private final int mPrecisionType;
    private final long mValueMicros;

    /**
     * The precision constants of AdValue.getPrecisionType().
     */
    public @interface PrecisionType {
        int ESTIMATED = 1;
        int PUBLISHER_PROVIDED = 2;
        int PRECISE = 3;
    }

    /**
     * The currency code is dropped here, while the SDK's AdValue keeps it for getCurrencyCode().
     */
    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        mPrecisionType = precisionType;
        mValueMicros = valueMicros;
    }

    /**
     * The stand-in's estimated value of one impression of a unit: 100 to 4999 micros of USD, derived
     * from the unit id.
     */
    public static AdValue forUnit(String adUnitId) {
        return new AdValue(PrecisionType.ESTIMATED, "USD", 100 + Math.floorMod(adUnitId.hashCode(), 4900));
    }

    public long getValueMicros() {
        return mValueMicros;
    }

    public int getPrecisionType() {
        return mPrecisionType;
    }
}
