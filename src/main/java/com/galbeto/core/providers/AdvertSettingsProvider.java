/*
 * Holds the ad settings from the config. create parses into fresh maps and only then swaps them in
 * through volatile fields, so readers on other threads see an old or a new map whole, never a
 * half-filled one. The misclick times are not kept here but written to SharedPrefs, and only when
 * present, so a config without them leaves earlier values in place. The getters return the held
 * maps directly.
 */
package com.galbeto.core.providers;

import com.galbeto.core.providers.advert.TemplateConfig;
import com.galbeto.core.utils.SharedPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad settings from the advert object of meeting.getConfig: placements (name -> int id),
 * templates (placement -> {"id": n}), showAdmobConsent, and the two misclick times (ms), which go
 * to SharedPrefs.
 */
public class AdvertSettingsProvider {
    private static AdvertSettingsProvider instance;

    /**
     * This starts as an empty immutable map, so getPlacementsMap never returns null.
     */
    private volatile Map<String, Integer> mPlacements = Collections.emptyMap();
    private volatile Map<String, TemplateConfig> mTemplates = Collections.emptyMap();
    private volatile boolean mShowAdmobConsent;

    private AdvertSettingsProvider() {
    }

    public static synchronized AdvertSettingsProvider getInstance() {
        if (instance == null) {
            instance = new AdvertSettingsProvider();
        }
        return instance;
    }

    /**
     * Replaces all settings with those of the given advert object.
     */
    public void create(JsonObject advert) {
        Map<String, Integer> placements = new HashMap<>();
        if (advert.has("placements") && advert.get("placements").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : advert.getAsJsonObject("placements").entrySet()) {
                // For example, {"placements":{"chat":3}} maps chat to 3; a non-numeric value
                // throws here, before the swap, so the previous settings stay.
                placements.put(entry.getKey(), entry.getValue().getAsInt());
            }
        }

        Map<String, TemplateConfig> templates = new HashMap<>();
        // A missing or non-object "templates" still yields an empty map, and it replaces any
        // earlier templates.
        if (advert.has("templates") && advert.get("templates").isJsonObject()) {
            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> entry : advert.getAsJsonObject("templates").entrySet()) {
                // Gson fills TemplateConfig by field name, so an entry such as {"id": 2} sets its
                // id.
                templates.put(entry.getKey(), gson.fromJson(entry.getValue(), TemplateConfig.class));
            }
        }

        // The three volatile writes are separate steps, so a reader between them can see new
        // placements with old templates.
        mPlacements = placements;
        mTemplates = templates;
        // A missing key gives false, so a config without the key turns consent off.
        mShowAdmobConsent = advert.has("showAdmobConsent") && advert.get("showAdmobConsent").getAsBoolean();

        if (advert.has("timeForMisclickAdOverlay")) {
            // The time is stored only when the key is present; a value that is not a number throws
            // after the maps have already been swapped.
            SharedPrefs.getInstance().set(SharedPrefs.KEY_TIME_FOR_MISCLICK_AD_OVERLAY, advert.get("timeForMisclickAdOverlay").getAsInt());
        }
        if (advert.has("maxTimeForInterstitialsMisclickAccept")) {
            SharedPrefs.getInstance().set(SharedPrefs.KEY_MAX_TIME_FOR_INTERSTITIALS_MISCLICK_ACCEPT, advert.get("maxTimeForInterstitialsMisclickAccept").getAsInt());
        }
    }

    /**
     * Placement name -> placement id; empty before the first config.
     */
    public Map<String, Integer> getPlacementsMap() {
        return mPlacements;
    }

    /**
     * The template of a placement, or null when the config names none.
     */
    public TemplateConfig getTemplateConfigByPlace(String place) {
        return mTemplates.get(place);
    }

    public boolean isNeedToShowAdmobConsent() {
        return mShowAdmobConsent;
    }
}
