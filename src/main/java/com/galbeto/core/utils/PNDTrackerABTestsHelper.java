/*
 * Wraps a JSON object of test groups. When assign is called, it passes each entry to PNDTracker as
 * a test name and a group string.
 */
package com.galbeto.core.utils;

import cloud.itpub.api.PNDTracker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Hands the A/B test groups of meeting.getConfig (testGroups: test name -> group) to the tracker.
 */
public class PNDTrackerABTestsHelper {
    private final JsonObject mTestGroups;

    public PNDTrackerABTestsHelper(JsonObject testGroups) {
        mTestGroups = testGroups;
    }

    public void assign() {
        for (Map.Entry<String, JsonElement> entry : mTestGroups.entrySet()) {
            JsonElement group = entry.getValue();
            // A primitive group such as 3 or "b" is sent as its plain text; objects, arrays and
            // JSON null are sent as their JSON text.
            PNDTracker.getInstance().setABTestGroup(entry.getKey(), group.isJsonPrimitive() ? group.getAsString() : group.toString());
        }
    }
}
