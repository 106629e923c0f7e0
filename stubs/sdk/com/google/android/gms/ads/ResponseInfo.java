// Stand-in for the Google Mobile Ads SDK (AdMob): which mediation adapter served an ad.
package com.google.android.gms.ads;

public class ResponseInfo {
    /**
     * The adapter class the SDK names for ads served by AdMob itself, the only source in the stand-in.
     */
    public static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";

    private final String mMediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        mMediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mMediationAdapterClassName;
    }
}
