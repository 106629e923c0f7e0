// Stand-in for the Facebook SDK's app events (com.facebook.appevents.AppEventsLogger). Nothing is
// sent anywhere: every logged event name is kept in memory, readable through getLoggedEvents(),
// and logged (tag AppEventsLogger).
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> sLoggedEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        synchronized (AppEventsLogger.class) {
            sLoggedEvents.add(eventName);
        }
        Log.i("AppEventsLogger", "logEvent " + eventName);
    }

    /** A copy of every logged event name, oldest first. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(sLoggedEvents);
    }
}
