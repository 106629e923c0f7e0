/*
 * Nests the params under the event name and reports that map to YandexMetrica under the category.
 */
package com.galbeto.core.utils.statistics.providers;

import com.yandex.metrica.YandexMetrica;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends to AppMetrica: the category is the event name and the event is its one attribute, nested
 * over the event's params, e.g. ADS_NEW {"placement_show_ok": {"placement_id": "12"}}.
 */
public class YaMetricsProvider implements IStatSendable {

    @Override
    public void send(String category, String event, Map<String, Object> params) {
        Map<String, Object> attributes = new HashMap<>();
        // Null params become an empty map, so the event key is always reported, as category
        // {event: {}}.
        attributes.put(event, params == null ? Collections.emptyMap() : params);
        YandexMetrica.reportEvent(category, attributes);
    }
}
