/*
 * Defines one send method and the enum of provider keys that implementations are registered under.
 */
package com.galbeto.core.utils.statistics.providers;

import java.util.Map;

/**
 * A metrics service that MetricaManager sends events to.
 */
public interface IStatSendable {
    enum STATS_PROVIDER {
        /**
         * The only key defined.
         */
        YA_METRICS
    }

    /**
     * @param params extra attributes of the event, or null
     */
    void send(String category, String event, Map<String, Object> params);
}
