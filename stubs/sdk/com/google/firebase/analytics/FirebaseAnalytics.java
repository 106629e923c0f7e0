// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics). Nothing is
// sent anywhere: every logged event (name and parameters) is kept in memory, readable through
// getLoggedEvents(), and logged (tag FirebaseAnalytics).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    private static final List<Event> sLoggedEvents = new ArrayList<>();

    /**
     * One logged event: its name and parameters (may be null).
     */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (FirebaseAnalytics.class) {
            sLoggedEvents.add(new Event(name, params == null ? null : new Bundle(params)));
        }
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    /** A copy of every logged event, oldest first. */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(sLoggedEvents);
    }
}
