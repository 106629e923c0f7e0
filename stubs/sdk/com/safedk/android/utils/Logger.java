// Stand-in for SafeDK's logger (com.safedk.android.utils.Logger), which the SafeDK bytecode
// instrumentation calls before wrapped SDK calls: a plain debug log line.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
