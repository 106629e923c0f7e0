/*
 * Application setup that runs once per app process and splits its work by which process it is in.
 * Every process records the application context, gives non-main processes their own WebView data
 * directory and activates Yandex Metrica. Firebase starts unless the package name contains
 * "metrica". Only the main process starts ads, looks up the advertising id on a background thread,
 * registers lifecycle callbacks, wires the tracker's deeplink and session listeners, registers the
 * metrics provider and creates the notification channel. Static helpers serve the rest of the app:
 * device info JSON, version query parameters, logout, the cached advertising id and a duration
 * bucket label.
 */
package com.galbeto.core.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import cloud.itpub.api.PNDTracker;
import cloud.itpub.api.PNDTrackerInitListener;

import com.galbeto.core.BuildConfig;
import com.galbeto.core.R;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.oapi.OapiSession;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.BaseUtils;
import com.galbeto.core.utils.LifecycleHandler;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.galbeto.core.utils.statistics.providers.YaMetricsProvider;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.common.MobileAds;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;
import sg.bigo.ads.api.AdConfig;

public class BaseApp extends MultiDexApplication {
    public static final String OAPI_TEST_STAGE = "";
    public static final int LOGIN_TYPE_ANDROID = 9;
    public static final int APP_SERVICE_ID = 7007;
    /**
     * Sent as the "v" query parameter by versionParams.
     */
    public static final int OAUTH_VER = 4;
    /**
     * Stays false until the tracker calls onDeviceInfoInit, which only happens in the main process
     * where the listener is registered.
     */
    protected static boolean isPNDTrackerDeviceInfoInited;
    private static Context mAppContext;
    /**
     * Filled by the background lookup in loadGoogleAdvId, or lazily from persistent prefs by
     * getGoogleAid.
     */
    private static String mGoogleAid;
    /**
     * Written from the background lookup thread; it stays false until that lookup succeeds and
     * also when it fails.
     */
    public static boolean isLimitAdTrackingEnabled = false;

    @Override
    public void onCreate() {
        // Assigned first so that getAppContext returns this context for every later step of
        // onCreate and for any static caller after it.
        BaseApp.mAppContext = getApplicationContext();
        super.onCreate();
        // Must come before anything in this process creates a WebView, because the data directory
        // suffix can only be set before the first WebView is used.
        setDiffrentResourcesDirForWebview();
        initAppMetrica();
        MobileAds.enableDebugErrorIndicator(false);

        // Firebase is started in every process, main or not, unless this check is true.
        if(!isMetricaProcess()){
            FirebaseApp.initializeApp(this);
            Log.d("ProcessLoader", "LightProcessLoaded");
        }

        // The main process is the one whose name equals the package name; later steps are skipped
        // in other processes.
        if (isMainProcess()) {
            Log.d("ProcessLoader", "MainProcessLoaded");
            initAds();
            loadGoogleAdvId();
            registerActivityLifecycleCallbacks(new LifecycleHandler());

            // A deeplink from the tracker is stored in prefs, reported as a "deeplink"
            // statistics event and handed to the web view as a "deeplink" install event.
            PNDTracker.getInstance().setDeeplinkListener(deeplink -> {
                SharedPrefs.getInstance().set(SharedPrefs.KEY_PND_USER_CAMPAIGN_DEEPLINK, deeplink);

                HashMap<String,String> event = new HashMap<>();
                event.put("name", "deeplink");
                event.put("data", deeplink);
                Statistic.getInstance().addEventV3(event);
                WelcomeActivity.getInstallSubject().onNext("deeplink");
            });

            PNDTracker.getInstance().setInitListener(new PNDTrackerInitListener() {
                @Override
                public void onDeviceInfoInit() {
                    // Only flips the flag; nothing in this class reads it.
                    isPNDTrackerDeviceInfoInited = true;
                }

                @Override
                public void onAttributionInit() {

                }

                @Override
                public void onSessionStart() {
                    // With a non-empty tracker user id the session is reported to the server at
                    // once and any earlier saved flag is cleared; otherwise the id, number and
                    // first-start values are kept in prefs with the saved flag set instead of
                    // being sent.
                    if (PNDTracker.getInstance().getUserId() != null &&
                            PNDTracker.getInstance().getUserId().length() > 0) {

                        sendSessionInfo(PNDTracker.getInstance().getSessionId(),
                                PNDTracker.getInstance().getSessionNumber(),
                                PNDTracker.getInstance().getDeviceInfo().isFirstStart());
                        SharedPrefs.getInstance().remove(SharedPrefs.KEY_SESSION_DATA_SAVED);
                    } else{
                        SharedPrefs.getInstance().set(SharedPrefs.KEY_SESSION_ID, PNDTracker.getInstance().getSessionId());
                        SharedPrefs.getInstance().set(SharedPrefs.KEY_SESSION_NUMBER, PNDTracker.getInstance().getSessionNumber());
                        SharedPrefs.getInstance().set(SharedPrefs.KEY_SESSION_FIRST, PNDTracker.getInstance().getDeviceInfo().isFirstStart());
                        SharedPrefs.getInstance().set(SharedPrefs.KEY_SESSION_DATA_SAVED, true);
                    }
                }

                @Override
                public void onSessionEnd() {

                }
            });

            initThirdPartyLibs();
            // Audience Network is started on every API level except 23.
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                AudienceNetworkAds.initialize(this);
            }
            createNotificationChannels();
        }
    }

    /**
     * Sends a "user.sessionStarted" request with the id, number and first-start flag; both
     * callbacks are empty, so the result and any error are dropped.
     */
    private void sendSessionInfo(long sessionId, long sessionNumber, boolean isFirstStart){
        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("session_id", sessionId);
        parameters.put("session_number", sessionNumber);
        parameters.put("session_first_start", isFirstStart);

        OapiRequest request = new OapiRequest("user.sessionStarted", parameters, 1);
        request.send(new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement response) {

            }

            @Override
            public void onError(OapiRequest.OapiError error) {

            }
        });
    }

    /**
     * Runs on a new thread because the advertising id lookup blocks and throws
     * IllegalStateException when called on the main thread. A null id or a failed lookup both
     * leave a random UUID as the id, stored in persistent prefs and reported with "null" or
     * "error"; if the lookup returns no info object, nothing is set.
     */
    private void loadGoogleAdvId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    if (adInfo != null) {
                        String googleAid = adInfo.getId();
                        isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                        if (googleAid != null) {
                            mGoogleAid = googleAid;
                            SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_ADV_ID, mGoogleAid);
                        } else {
                            mGoogleAid = UUID.randomUUID().toString();
                            SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_ADV_ID, mGoogleAid);
                            MetricaManager.getInstance().send("GET_GOOGLE_ID", "null");
                        }
                    }
                } catch (IllegalStateException | SecurityException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException t) {
                    t.printStackTrace();
                    mGoogleAid = UUID.randomUUID().toString();
                    SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_ADV_ID, mGoogleAid);
                    MetricaManager.getInstance().send("GET_GOOGLE_ID", "error");
                }
            }
        }).start();
    }

    /**
     * On API 28 and higher, a process named, for example, "pkg:sub" in package "pkg" gets the
     * WebView suffix "pkg:sub", so it does not share the main process's WebView data directory.
     * Any exception is swallowed and the suffix is simply not set.
     */
    private void setDiffrentResourcesDirForWebview() {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                String processName = getProcessName();
                String packageName = getPackageName();
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * On API 28 and higher the platform call is used; below that the name is read by reflection
     * from ActivityThread.currentProcessName, and any reflection failure is rethrown as a
     * RuntimeException instead of returning null.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            @SuppressLint("SoonBlockedPrivateApi") Method method = activityThread.getDeclaredMethod("currentProcessName");
            return (String) method.invoke(null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isMainProcess() {
        return getPackageName().equals(getProcessName());
    }

    /**
     * Looks at the package name, not the process name, so the result is the same in every process
     * of the app.
     */
    private boolean isMetricaProcess() {
        return getPackageName().contains("metrica");
    }

    /**
     * The single-thread executor runs the provider registration off the calling thread; shutdown
     * lets the queued task finish and then lets the thread end.
     */
    private void initThirdPartyLibs() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            MetricaManager.getInstance().addProvider(new YaMetricsProvider(), IStatSendable.STATS_PROVIDER.YA_METRICS);
            Statistic.getInstance().setSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));
        });
        executor.shutdown();
    }

    /**
     * The API key comes from a string resource, read through CoreApp's context; automatic activity
     * tracking is turned on for this application.
     */
    private void initAppMetrica() {
        YandexMetricaConfig config = YandexMetricaConfig
                .newConfigBuilder(CoreApp.getAppContext().getString(R.string.metrica_api_key))
                .build();

        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
    }

    /**
     * Builds a JSON object with app, os, device, operator and connection fields, for example "os":
     * "Android 13". When there is no active network, connection is an empty string.
     */
    public static String getDeviceInfo() {
        TelephonyManager manager = (TelephonyManager) CoreApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) CoreApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        JsonObject obj = new JsonObject();
        obj.addProperty("app", "Likerro " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        obj.addProperty("os", "Android " + Build.VERSION.RELEASE);
        obj.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        obj.addProperty("operator", manager.getNetworkOperatorName());
        obj.addProperty("connection", netInfo != null ? netInfo.getTypeName() + " " + netInfo.getSubtypeName() : "");
        return obj.toString();
    }

    /**
     * Only on Android 8 and higher; the channel id comes from resources. Creating a channel with
     * an id that already exists does not reset the user's settings for it, so this can run on
     * every start.
     */
    private void createNotificationChannels() {
        if (BaseUtils.isOreoAndHigher()) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * With OAUTH_VER 4 and version name 1.0.16 this returns "&v=4&app_version=1.0.16"; the leading
     * ampersand means it is appended to a URL that already has a query.
     */
    public static String versionParams() {
        return "&v=" + OAUTH_VER + "&app_version=" + BuildConfig.VERSION_NAME;
    }

    /**
     * Cookies, the session token and the regular prefs are cleared before navigating, so the
     * welcome screen starts signed out. The persistent prefs holding the advertising id are not
     * cleared here. NEW_TASK together with CLEAR_TASK drops the whole back stack.
     */
    public static void logout(BaseActivity activity) {
        CookieManager.getInstance().removeAllCookies(null);
        OapiSession.getInstance().clearToken();
        SharedPrefs.getInstance().clear();
        Intent goToIntent = new Intent(activity, WelcomeActivity.class);
        goToIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.goToActivity(goToIntent);
        activity.finish();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return mAppContext;
    }
    /**
     * Falls back to the value stored in persistent prefs when the background lookup has not
     * finished in this process; it can still be null if no id was ever stored.
     */
    public static String getGoogleAid() {
        if (mGoogleAid == null) {
            mGoogleAid = SharedPrefs.getPersistInstance().get(SharedPrefs.KEY_ADV_ID);
        }
        return mGoogleAid;
    }

    private void initAds() {
        initBigoAd();
    }

    private void initBigoAd() {
        AdConfig.Builder configBuilder = new AdConfig.Builder();
        String BIGO_APP_ID = "YOUR_BIGO_APP_ID";
        configBuilder.setAppId(BIGO_APP_ID);

        // GDPR consent is set inside the completion callback, so it is only applied after the SDK
        // reports that it has initialized.
        BigoAdSdk.initialize(this, configBuilder.build(), () -> {
            BigoAdSdk.setUserConsent(this, ConsentOptions.GDPR, true);
        });
    }

    /**
     * Upper bounds are inclusive: 250 gives "100-250ms" and 251 gives "250-500ms". Zero and
     * negative durations fall into "0-100ms", and anything over 30000 gives "30000+ ms".
     */
    public static String getTimeRange(long durationMs) {
        String range;
        if (durationMs <= 100) {
            range = "0-100ms";
        } else if (durationMs <= 250) {
            range = "100-250ms";
        } else if (durationMs <= 500) {
            range = "250-500ms";
        } else if (durationMs <= 750) {
            range = "500-750ms";
        } else if (durationMs <= 1000) {
            range = "750-1000ms";
        } else if (durationMs <= 5000) {
            range = "1000-5000ms";
        } else if (durationMs <= 10000) {
            range = "5000-10000ms";
        } else if (durationMs <= 15000) {
            range = "10000-15000ms";
        } else if (durationMs <= 20000) {
            range = "15000-20000ms";
        } else if (durationMs <= 25000) {
            range = "20000-25000ms";
        } else if (durationMs <= 30000) {
            range = "25000-30000ms";
        } else {
            range = "30000+ ms";
        }
        return range;
    }
}
