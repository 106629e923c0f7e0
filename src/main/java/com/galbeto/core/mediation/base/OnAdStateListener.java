/*
 * Told by a full-screen place, by its name, when a load succeeds or a provider fails.
 */
package com.galbeto.core.mediation.base;

public interface OnAdStateListener {
    void onSuccessLoad(String placement);

    void onProviderFailed(String placement);
}
