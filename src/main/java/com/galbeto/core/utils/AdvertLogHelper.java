/*
 * Builds a map of string parameters from an ad unit and an error message, and sends it through
 * MetricaManager to the YA_METRICS provider alone.
 */
package com.galbeto.core.utils;

import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;

import java.util.HashMap;

public class AdvertLogHelper {

    /**
     * Reports an ad network's error as ADS_NEW "provider_error" with the unit's placement, provider
     * and block ids and the network's message. Kotlin callers may pass a null unit or message;
     * these are sent as "null".
     */
    public static void sendAdvertErrorsToMetrica(AdsProviderUnit unit, String message) {
        HashMap<String, Object> params = new HashMap<>();
        // Each id is converted to text, so the map holds only strings whatever the id types are.
        params.put("placement_id", String.valueOf(unit == null ? null : unit.getPlacementId()));
        params.put("provider_id", String.valueOf(unit == null ? null : unit.getProviderId()));
        params.put("block_id", String.valueOf(unit == null ? null : unit.getBlockId()));
        params.put("message", String.valueOf(message));
        // If no YA_METRICS provider is registered in MetricaManager, the event is dropped.
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "provider_error", params);
    }
}
