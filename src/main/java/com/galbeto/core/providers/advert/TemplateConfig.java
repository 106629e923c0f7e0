/*
 * Holds one int template id for an ad placement and exposes it read-only; it is 0 until assigned.
 */
package com.galbeto.core.providers.advert;

/**
 * Card template of an ad placement, from the advert templates of meeting.getConfig, e.g.
 * {"id": 2}. The id picks the layout variant 1-4; 0 means the base layout.
 */
public class TemplateConfig {
    private int id;

    public int getId() {
        return id;
    }
}
