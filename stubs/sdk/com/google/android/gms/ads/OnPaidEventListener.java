// Stand-in for the Google Mobile Ads SDK (AdMob): receives the estimated value of an impression.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
