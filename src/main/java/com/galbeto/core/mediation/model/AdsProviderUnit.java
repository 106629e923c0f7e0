/*
 * A value object for one ad unit. The JSON constructor reads the server's attribute fields, and
 * the two-argument constructor builds a unit from a provider id and a block id alone. Setters let
 * the mediation record the fake placement, the impression network and the predicted revenue and
 * precision as ads load and show. Missing or JSON-null string attributes become null, and a
 * missing provider_id becomes 0.
 */
package com.galbeto.core.mediation.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One ad unit of a place, from the "attributes" of a meeting.getUnitsForPlacement element.
 */
public class AdsProviderUnit {
    private int providerId;
    private String blockId;
    private String placementId;
    private String providerPlacementId;
    private String amazonPlacementId;
    private String adGroup;
    private String providerTitle;
    private String fakePlacementId = "";
    private String impressionNetworkName;
    private String impressionNetworkPlaceId;
    /**
     * Parsed with Float.valueOf when an ad is watched, so it starts as "0" until the network reports
     * revenue.
     */
    private String predicatedRevenue = "0";
    /**
     * Unlike the revenue, the precision stays null until it is set.
     */
    private String predicatedPrecision;

    public AdsProviderUnit(JsonObject attributes) {
        // Only absence is checked: a provider_id that is present but JSON null or not numeric
        // makes getAsInt throw, whereas the string fields tolerate null.
        providerId = attributes.has("provider_id") ? attributes.get("provider_id").getAsInt() : 0;
        blockId = getString(attributes, "block_id");
        placementId = getString(attributes, "placement_id");
        providerPlacementId = getString(attributes, "provider_placement_id");
        amazonPlacementId = getString(attributes, "amazon_placement_id");
        adGroup = getString(attributes, "ad_group");
        providerTitle = getString(attributes, "provider_title");
    }

    public AdsProviderUnit(int providerId, String blockId) {
        // Every other field keeps its default: null, except fakePlacementId "" and
        // predicatedRevenue "0".
        this.providerId = providerId;
        this.blockId = blockId;
    }

    private static String getString(JsonObject attributes, String key) {
        JsonElement value = attributes.get(key);
        // A JSON null and a missing key both give null; a number such as 12 comes back as "12"
        // because getAsString converts primitives, while an object or array value throws.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public int getProviderId() {
        return providerId;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getProviderPlacementId() {
        return providerPlacementId;
    }

    public String getAmazonPlacementId() {
        return amazonPlacementId;
    }

    public String getAdGroup() {
        return adGroup;
    }

    public String getProviderTitle() {
        return providerTitle;
    }

    public String getFakePlacementId() {
        return fakePlacementId;
    }

    public void setFakePlacementId(String fakePlacementId) {
        this.fakePlacementId = fakePlacementId;
    }

    public String getImpressionNetworkName() {
        return impressionNetworkName;
    }

    public void setImpressionNetworkName(String impressionNetworkName) {
        this.impressionNetworkName = impressionNetworkName;
    }

    public String getImpressionNetworkPlaceId() {
        return impressionNetworkPlaceId;
    }

    public void setImpressionNetworkPlaceId(String impressionNetworkPlaceId) {
        this.impressionNetworkPlaceId = impressionNetworkPlaceId;
    }

    public String getPredicatedRevenue() {
        return predicatedRevenue;
    }

    public void setPredicatedRevenue(String predicatedRevenue) {
        this.predicatedRevenue = predicatedRevenue;
    }

    public String getPredicatedPrecision() {
        return predicatedPrecision;
    }

    public void setPredicatedPrecision(String predicatedPrecision) {
        this.predicatedPrecision = predicatedPrecision;
    }
}
