/*
 * Estimates the server's current time from two stored timestamps.
 */
package com.galbeto.core.utils;

public class DateTime {

    /**
     * Now in seconds by the server's clock: the server time of the last config (key_server_ts, in
     * seconds) plus the time elapsed on the client since then (key_client_ts, in ms), as OapiRequest
     * computes __request_timestamp. Before any config both are 0 and this is the client clock.
     */
    public static long getServerTimestamp() {
        long serverTime = SharedPrefs.getInstance().getLong(SharedPrefs.KEY_SERVER_TS);
        long clientTime = SharedPrefs.getInstance().getLong(SharedPrefs.KEY_CLIENT_TS);
        // Works in milliseconds, then divides. For example, with server 1000 s, client stamp 5000
        // ms and now 8000 ms: (3000 + 1000000) / 1000 = 1003 seconds.
        return ((System.currentTimeMillis() - clientTime) + serverTime * 1000) / 1000;
    }
}
