/*
 * Wraps two private Android SharedPreferences files, the regular one named by PREF_NAME and a
 * separate one named by PREF_NAME_PERSIST, each behind its own lazily created singleton. Callers
 * read through typed getters that fall back to a default when a key is absent. They write through
 * setters that each open an editor and apply it at once. Key constants name the stored entries,
 * and small helpers wrap common ones such as the access token, push registration id, close and
 * first-open dates and one-way lock flags.
 */
package com.galbeto.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galbeto.core.application.CoreApp;

public class SharedPrefs {
    /**
     * These strings are the names under which values sit on disk; changing one leaves values saved
     * under the old name unreadable by the new code.
     */
    public static final String KEY_TOKEN = "accessToken";
    public static final String KEY_REFRESH_SECRET = "refresh_secret";
    public static final String KEY_GCM_REG_ID = "gcm_reg_id";
    public static final String KEY_RL_USER = "rl_user_id";
    public static final String KEY_RL_PASSWORD = "rl_password";
    public static final String KEY_LAST_CLOSE_DATE = "lastCloseDate";
    public static final String KEY_FIRST_OPEN_DATE = "firstOpenDate";
    public static final String KEY_SESSION_NUMBER = "session_number";
    public static final String KEY_SESSION_DATA_SAVED = "session_data_saved";
    public static final String KEY_SERVER_TS = "key_server_ts";
    public static final String KEY_CLIENT_TS = "key_client_ts";
    /**
     * Names of the two preference files; an instance reads and writes only its own file, so
     * clear() or remove() on one never touches the other.
     */
    public static final String PREF_NAME = "sharedprefs";
    public static final String PREF_NAME_PERSIST = "sharedprefs-persist";
    public static final String KEY_USER_LOCATION_RECEIVED_SUCCESS = "userLocationReceivedSuccess";
    public static final String KEY_USER_BEEN_IN_APP = "userBeenInApp";
    public static final String KEY_PND_USER_CAMPAIGN_DEEPLINK = "key_pnd_user_campaign_deeplink";
    public static final String KEY_ENABLE_NATIVE_PAGE_SIGNUP = "enable_native_page_signup";
    public static final String KEY_TIME_FOR_MISCLICK_AD_OVERLAY = "timeForMisclickAdOverlay";
    public static final String KEY_MAX_TIME_FOR_INTERSTITIALS_MISCLICK_ACCEPT = "maxTimeForInterstitialsMisclickAccept";
    public static final String KEY_STAGE_ENABLED = "stage_enable";
    public static final String KEY_STAGE_DOMAIN = "stage_domain";
    public static final String KEY_MAX_PHOTO_COUNT = "key_max_photo_count";

    public static final String KEY_INTERNATIONAL = "international";
    public static final String KEY_INTERNATIONAL_FROZEN = "international_frozen";
    public static final String KEY_INTERNATIONAL_SET = "international_set";
    public static final String KEY_INTERNATIONAL_SET_FROM_QUERY = "international_set_from_query";
    public static final String KEY_ADV_ID = "oapi_cookie_name";
    public static final String KEY_TRACK_ID = "trackId";
    public static final String KEY_VIDEO_STATS_DAY = "statsVideoDay";
    public static final String KEY_VIDEO_STATS_CNT = "statsVideoCnt";
    public static final String KEY_INSTALL_TRACK_LOCK = "installTrackLock";
    public static final String KEY_PHOTO_PICKER = "key_photo_picker";
    public static final String KEY_INTERNATIONAL_BACKEND_ID = "internationalBackendId";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_SUPPORT_ID = "supportID";
    public static final String KEY_LOGGER_ENABLED = "loggerEnabled";
    public static final String KEY_FIRST_SESSION = "firstSessionEnded";
    public static final String KEY_ASSIST_ID = "assistID";
    public static final String SENT_TOKEN_TO_SERVER = "gcmSentToServer";
    public static final String KEY_DEVICE_ID = "deviceID";
    public static final String KEY_SIGNUP_GENDER = "signup_gender";
    public static final String KEY_SESSION_FIRST = "session_first";
    public static final String KEY_USER_ID_PREF = "user_id";
    /**
     * Created on first request by the synchronized getters below and kept for the life of the
     * process.
     */
    private static SharedPrefs instance = null;
    private static SharedPrefs persistInstance = null;
    private SharedPreferences sp;
    private static String userInstanceId = "";

    /**
     * CoreApp.getAppContext() must already return a context, so the application context has to
     * exist before the first getInstance or getPersistInstance call; MODE_PRIVATE keeps the file
     * private to this app.
     */
    private SharedPrefs(String preferenceName) {
        sp = CoreApp.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    private SharedPrefs() {
        this(PREF_NAME);
    }

    /**
     * Synchronized on the class, so threads racing on the first call still share one instance.
     */
    public synchronized static SharedPrefs getInstance() {
        if (instance == null) {
            instance = new SharedPrefs();
        }
        return instance;
    }

    public synchronized static SharedPrefs getPersistInstance() {
        if (persistInstance == null) {
            persistInstance = new SharedPrefs(PREF_NAME_PERSIST);
        }
        return persistInstance;
    }

    public String get(String key, String def) {
        return getString(key, def);
    }

    public String get(String key) {
        return getString(key);
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    /**
     * Returns null when the key is missing; BaseStatistic.getDeviceId checks for that null to
     * create and store an id.
     */
    public String getString(String key) {
        return get(key, null);
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    /**
     * A missing key and a stored 0 read the same; use getInt(key, def) with another default to
     * tell them apart.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a
     * following get on this instance already sees the value, but no write failure is reported.
     * Each setter commits on its own; to change several keys together use edit() or a helper like
     * saveRlData.
     */
    public void set(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void set(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void set(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void set(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    public String getToken() {
        return get(KEY_TOKEN);
    }

    public void setToken(String token) {
        set(KEY_TOKEN, token);
    }

    public void clearToken() {
        remove(KEY_TOKEN);
    }

    public void clearSecret() {
        remove(KEY_REFRESH_SECRET);
    }

    public String getRegistrationId() {
        return get(KEY_GCM_REG_ID);
    }

    public void setRegistrationId(String id) {
        set(KEY_GCM_REG_ID, id);
    }

    /**
     * Same effect as remove(KEY_GCM_REG_ID).
     */
    public void clearRegistrationId() {
        sp.edit().remove(KEY_GCM_REG_ID).apply();
    }

    /**
     * Both values go through one editor and are applied together rather than as two separate
     * writes.
     */
    public void saveRlData(String user, String password) {
        sp.edit().putString(KEY_RL_USER, user).putString(KEY_RL_PASSWORD, password).apply();
    }

    public String getRlUser() {
        return get(KEY_RL_USER);
    }

    public String getRlPassword() {
        return get(KEY_RL_PASSWORD);
    }

    /**
     * BaseStatistic passes seconds since the epoch; getLastCloseDate returns 0 when nothing is
     * stored, which isFirstSession treats as no previous close.
     */
    public void saveLastCloseDate(long date) {
        sp.edit().putLong(KEY_LAST_CLOSE_DATE, date).apply();
    }

    public long getLastCloseDate() {
        return sp.getLong(KEY_LAST_CLOSE_DATE, 0);
    }

    public void removeLastCloseDate() {
        sp.edit().remove(KEY_LAST_CLOSE_DATE).apply();
    }

    public long getFirstOpenDate() {
        return sp.getLong(KEY_FIRST_OPEN_DATE, 0);
    }

    public void setFirstOpenDate(long date) {
        sp.edit().putLong(KEY_FIRST_OPEN_DATE, date).apply();
    }

    /**
     * A lock is false until lock() sets it true; no method here sets it back, so it stays set
     * until remove() or clear() deletes the key, as with KEY_FIRST_SESSION in the persist file.
     */
    public boolean isLock(String key) {
        return sp.getBoolean(key, false);
    }

    public void lock(String key) {
        sp.edit().putBoolean(key, true).apply();
    }

    /**
     * Deletes every key in this instance's file only, including the token and device id when
     * called on the regular instance.
     */
    public void clear() {
        sp.edit().clear().apply();
    }

    /**
     * Returns a fresh editor; nothing is saved until the caller calls apply() or commit() on it.
     */
    public SharedPreferences.Editor edit() {
        return sp.edit();
    }

}
