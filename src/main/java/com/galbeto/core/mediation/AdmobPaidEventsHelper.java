/*
 * Stateless conversions that the AdMob adapters call when a native ad loads and when its paid
 * event fires. One names the network behind a mediated ad; the others format the revenue and its
 * precision for the provider unit.
 */
package com.galbeto.core.mediation;

import com.google.android.gms.ads.AdValue;

/**
 * Turns the values of AdMob paid events into the names and amounts the mediation logs use.
 */
public class AdmobPaidEventsHelper {

    /**
     * Pairs of a fragment of a mediation adapter class name (lower case) and the network it belongs to.
     */
    private static final String[][] NETWORKS = {
            {"admob", "AdMob"},
            {"facebook", "Facebook"},
            {"applovin", "AppLovin"},
            {"unity", "Unity"},
            {"mintegral", "Mintegral"},
            {"mytarget", "myTarget"},
            {"yandex", "Yandex"},
            {"bigo", "Bigo"}
    };

    /**
     * The network of a mediation adapter class name, e.g. "com.google.ads.mediation.admob.AdMobAdapter"
     * gives "AdMob". An unknown adapter gives its simple class name.
     */
    public static String getNetworkNameByAdapter(String mediationAdapterClassName) {
        // Matching ignores case, and the first pair whose fragment appears anywhere in the name
        // wins, so the table order settles any overlap.
        String name = mediationAdapterClassName.toLowerCase();
        for (String[] network : NETWORKS) {
            if (name.contains(network[0])) return network[1];
        }
        // With no dot, lastIndexOf returns -1 and the whole name is returned.
        return mediationAdapterClassName.substring(mediationAdapterClassName.lastIndexOf('.') + 1);
    }

    /**
     * Micros of the currency unit to the unit, e.g. 2500 gives 0.0025.
     */
    public static float convertRevenue(long valueMicros) {
        // Float division: 1_500_000 gives 1.5, and very large values keep only about seven
        // significant digits.
        return valueMicros / 1_000_000f;
    }

    public static String getPrecisionStringByType(int adValuePrecisionType) {
        switch (adValuePrecisionType) {
            case AdValue.PrecisionType.ESTIMATED:
                return "estimated";
            case AdValue.PrecisionType.PUBLISHER_PROVIDED:
                return "publisher_provided";
            case AdValue.PrecisionType.PRECISE:
                return "precise";
            // Any code other than the three known types becomes "unknown" instead of failing.
            default:
                return "unknown";
        }
    }
}
