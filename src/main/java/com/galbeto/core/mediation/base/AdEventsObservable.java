/*
 * Receives ad events with a placement and optional JSON data; AdMediationProvider.sendEvent calls
 * it on the main thread.
 */
package com.galbeto.core.mediation.base;

public interface AdEventsObservable {
    void notify(String event, String placement, String jsonData);
}
