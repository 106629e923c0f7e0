/*
 * Buffers timing entries in memory and flushes them in batches. addLog is synchronized, so entries
 * from several threads go into one list and a flush never overlaps an add.
 */
package com.galbeto.core.oapi;

import android.text.TextUtils;

import com.galbeto.core.utils.SharedPrefs;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects request timings ("method:ms"). Each time BATCH_SIZE entries have gathered they are
 * uploaded with meeting.log (field logs, entries joined by ",") when the config enabled the logger
 * (prefs loggerEnabled), and dropped otherwise.
 */
public class RequestLogger {
    private static final int BATCH_SIZE = 5;
    private static RequestLogger instance;

    private final List<String> mLogs = new ArrayList<>();

    private RequestLogger() {
    }

    public static synchronized RequestLogger getInstance() {
        if (instance == null) {
            instance = new RequestLogger();
        }
        return instance;
    }

    public synchronized void addLog(String log) {
        mLogs.add(log);
        // The first four entries are only stored; the fifth reaches the flush, so the buffer never
        // holds more than five.
        if (mLogs.size() < BATCH_SIZE) {
            return;
        }
        // The flag is read at flush time, so its value then decides the fate of the whole pending
        // batch.
        if (SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_LOGGER_ENABLED)) {
            OapiRequest.Parameters parameters = new OapiRequest.Parameters();
            // For example, entries "a:12" and "b:30" are sent as "a:12,b:30".
            parameters.put("logs", TextUtils.join(",", mLogs));
            // An empty callback rather than none: a failed session restore reports to it.
            new OapiRequest("meeting.log", parameters).setNoRetry().send(new OapiRequest.OapiCallback() {
                @Override
                public void onSuccess(JsonElement response) {
                }

                @Override
                public void onError(OapiRequest.OapiError error) {
                }
            });
        }
        // The list is cleared whether or not an upload was sent, and before any answer arrives, so
        // entries are never kept for a later try.
        mLogs.clear();
    }
}
