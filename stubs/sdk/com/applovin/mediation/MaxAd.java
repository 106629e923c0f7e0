// Stand-in for the AppLovin MAX SDK: a loaded ad. The stand-in's ads come from AppLovin's own exchange;
// the network placement is the unit id and the revenue (USD per impression) is derived from it.
package com.applovin.mediation;

/**
 * Here the network name and precision are fixed and revenue is a hash of the unit id, unlike real
 * MAX, which reports the serving network's values.
 */
public class MaxAd {
    private final String mAdUnitId;
    private final MaxAdFormat mFormat;

    public MaxAd(String adUnitId, MaxAdFormat format) {
        mAdUnitId = adUnitId;
        mFormat = format;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public MaxAdFormat getFormat() {
        return mFormat;
    }

    public String getNetworkName() {
        return "APPLOVIN_EXCHANGE";
    }

    public String getNetworkPlacement() {
        return mAdUnitId;
    }

    public double getRevenue() {
        return (100 + Math.floorMod(mAdUnitId.hashCode(), 4900)) / 1_000_000d;
    }

    public String getRevenuePrecision() {
        return "estimated";
    }
}
