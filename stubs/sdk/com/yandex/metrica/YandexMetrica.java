// Stand-in for the Yandex AppMetrica SDK, old API (com.yandex.metrica.YandexMetrica). Nothing is
// sent anywhere: the activation config, the user profile id and every reported event are kept in
// memory so tests and the start harness can read them (getConfig, getUserProfileID,
// getReportedEvents); reported events are also logged (tag YandexMetrica).
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class YandexMetrica {
    private static final List<Event> sReportedEvents = new ArrayList<>();
    private static YandexMetricaConfig sConfig;
    private static String sUserProfileID;

    /**
     * One reported event: its name and attributes (may be null).
     */
    public static final class Event {
        public final String name;
        public final Map<String, Object> attributes;

        Event(String name, Map<String, Object> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private YandexMetrica() {
    }

    public static synchronized void activate(Context context, YandexMetricaConfig config) {
        sConfig = config;
    }

    /**
     * Empty in this stub, while the real SDK registers activity lifecycle callbacks to track
     * sessions automatically.
     */
    public static synchronized void enableActivityAutoTracking(Application application) {
    }

    public static synchronized void setUserProfileID(String userProfileID) {
        sUserProfileID = userProfileID;
    }

    public static synchronized void reportEvent(String eventName, Map<String, Object> attributes) {
        sReportedEvents.add(new Event(eventName, attributes));
        Log.i("YandexMetrica", "reportEvent " + eventName + " " + attributes);
    }

    /** The config given to activate, or null before it. */
    public static synchronized YandexMetricaConfig getConfig() {
        return sConfig;
    }

    public static synchronized String getUserProfileID() {
        return sUserProfileID;
    }

    /** A copy of every reported event, oldest first. */
    public static synchronized List<Event> getReportedEvents() {
        return new ArrayList<>(sReportedEvents);
    }
}
