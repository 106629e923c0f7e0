/*
 * Contract every network adapter follows: init(...) stores the place's base and unit, loadAd
 * starts a request, and results are read with getAd() or getAd(key).
 */
package com.galbeto.core.mediation.base;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.model.AdsProviderUnit;

/**
 * One ad network unit: loads an ad and reports its lifecycle to the mediation base given in init.
 */
public interface AdsMediationAdapter {
    /**
     * The loaded ad, typed by the caller.
     */
    <T> T getAd();

    /**
     * The ad kept under a key; the base asks with its place id.
     */
    Object getAd(String key);

    /**
     * The adapters shown need init(...) to have run first.
     */
    void loadAd();

    void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase mediation);

    /**
     * Runs init again with the values of the last init call.
     */
    void init();
}
