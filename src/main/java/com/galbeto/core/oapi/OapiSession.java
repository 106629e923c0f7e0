/*
 * Process-wide session holder. The token is never cached here: each get, set or clear goes
 * straight to SharedPrefs. eRf and PageOnScreen are plain public fields, read and written without
 * locking.
 */
package com.galbeto.core.oapi;

import com.galbeto.core.utils.SharedPrefs;

/**
 * The OAPI session: the access token, kept in SharedPrefs under KEY_TOKEN so that readers of
 * SharedPrefs.getToken() see the same value, plus the page marker used by the statistics.
 */
public class OapiSession {
    private static OapiSession instance;

    /**
     * Sent once with the next request as form field eRf, then cleared by OapiRequest.
     */
    public String eRf;

    /**
     * The page shown in the web view (BaseStatistic.ON_SCREEN_*), 0 for none.
     */
    public int PageOnScreen;

    private OapiSession() {
    }

    public static synchronized OapiSession getInstance() {
        if (instance == null) {
            instance = new OapiSession();
        }
        return instance;
    }

    /**
     * The token is read from the prefs on every call, so a token set or cleared through
     * SharedPrefs elsewhere is seen at once.
     */
    public String getToken() {
        return SharedPrefs.getInstance().getToken();
    }

    public void setToken(String token) {
        SharedPrefs.getInstance().setToken(token);
    }

    public void clearToken() {
        SharedPrefs.getInstance().clearToken();
    }
}
