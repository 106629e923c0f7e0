/*
 * Runs the app's start screen and decides when to leave it. On create it starts the AppLovin SDK,
 * and after post-create it counts the open and marks the first launch. Half a second later it
 * sends "meeting.getConfig". A successful reply is stored in shared preferences and may set
 * international mode and the backend ID once. The request then either runs again (needReinit) or
 * the web view screen opens. Failures are retried a few times before an error block with a retry
 * button appears. Install tracking sends two "statistic.install" requests until one sets a
 * persistent lock, and reports results through a static ReplaySubject that other code can
 * subscribe to.
 */
package com.galbeto.core.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cloud.itpub.api.PNDTracker;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.galbeto.core.BuildConfig;
import com.galbeto.core.R;
import com.galbeto.core.application.BaseApp;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.PNDTrackerABTestsHelper;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import io.reactivex.subjects.ReplaySubject;

import java.util.Locale;

public class WelcomeActivity extends BaseActivity {

    /**
     * Error block: hidden by retry and shown once automatic retries of the config request have run
     * out.
     */
    @BindView(R.id.request_error)
    View mRequestErrorBlock;

    /**
     * Set to the loading text at the start of every config attempt.
     */
    @BindView(R.id.welcome_text_loading)
    TextView mWelcomeTextLoading;

    @BindView(R.id.logo)
    ImageView mLogo;

    @BindView(R.id.welcome_text_user_id)
    TextView mUserIdText;

    /**
     * Counts failed config attempts that were retried. With a maximum of 2, errors at counts 0 and
     * 1 each retry, and the third error shows the error block, so at most three requests are sent
     * in a row.
     */
    private int triesForGetConfig = 0;
    private int maxTriesForGetConfig = 2;
    /**
     * Static, so it outlives any single activity instance; as a ReplaySubject it hands every
     * earlier "adv" or "track" value to subscribers that join later.
     */
    private static ReplaySubject<String> installSubject = ReplaySubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SDK setup starts here, before the delayed config request in onPostCreate.
        maxInit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Counted on every post-create, including when the activity is recreated.
        Statistic.getInstance().increment(Statistic.FIELD_OPEN);

        // Первый запуск приложения на этом устройстве
        if (!SharedPrefs.getPersistInstance().isLock(SharedPrefs.KEY_USER_BEEN_IN_APP)) {
            // Locking the persistent flag before counting means the first-open counters rise only
            // once for this persistent store.
            SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_USER_BEEN_IN_APP);
            Statistic.getInstance().increment(Statistic.FIELD_FIRST_OPEN);

            Statistic.getInstance().increment(Statistic.FIELD_FUNNEL_FIRST_OPEN);
        }

        // Posted on the decor view, so init runs on the main thread about 500 ms after
        // post-create.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);
    }

    private void maxInit() {
        // The mediation provider is set before initialization starts and is set again in the
        // completion callback.
        AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( this, configuration -> {
            // The app shows no consent dialog of its own, so where one applies, consent is recorded
            // as not given. Otherwise it is left unchanged.
            if ( configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES ) {
                AppLovinPrivacySettings.setHasUserConsent( false, this );
            }


            AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        });
    }

    /**
     * Builds the config request. It is called from the delayed post-create step, from the retry
     * button, and from its own callbacks on reinit, authorization failure and retried errors.
     * Optional IDs are added only when they are non-null, so the server sees the key missing
     * rather than null.
     */
    private void init() {
        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("build", BuildConfig.VERSION_CODE);
        parameters.put("deviceId", CoreApp.getDeviceId_2());

        String pndTrackerDeviceId = PNDTracker.getInstance().getDeviceId();

        if (pndTrackerDeviceId != null) {
            parameters.put("pndtracker_id", pndTrackerDeviceId);
        }

        if (CoreApp.getGoogleAid() != null) {
            parameters.put("adv_id", CoreApp.getGoogleAid());
        }

        OapiRequest request = new OapiRequest("meeting.getConfig", parameters);

        // Reset on each attempt, including automatic retries.
        mWelcomeTextLoading.setText(R.string.loading);

        request.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject response) {
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WELCOME", "get_config_success");

                // Edits the regular preferences instance; each apply writes every change staged on
                // this editor so far.
                SharedPreferences.Editor editor = SharedPrefs.getInstance().edit();
                if (response.has("system")) {
                    JsonObject systemObject = response.get("system").getAsJsonObject();
                    // Server time and local time are taken in the same callback and stored
                    // together, so the pair reflects one moment.
                    long serverTimeInMilliSeconds = systemObject.get("ts").getAsLong();
                    long clientTimeInMilliSeconds = System.currentTimeMillis();
                    editor.putLong(SharedPrefs.KEY_SERVER_TS, serverTimeInMilliSeconds).apply();
                    editor.putLong(SharedPrefs.KEY_CLIENT_TS, clientTimeInMilliSeconds).apply();
                }

                // Test groups are used only when the value is a JSON object; otherwise they are
                // skipped.
                if (response.has("testGroups") && response.get("testGroups").isJsonObject()) {
                    PNDTrackerABTestsHelper abTestsHelper = new PNDTrackerABTestsHelper(response.get("testGroups").getAsJsonObject());
                    abTestsHelper.assign();
                }

                if (response.has("assist_id")) {
                    editor.putInt(SharedPrefs.KEY_ASSIST_ID, response.get("assist_id").getAsInt());
                }

                if (response.has("enableNativePageSignup")) {
                    editor.putBoolean(SharedPrefs.KEY_ENABLE_NATIVE_PAGE_SIGNUP, response.get("enableNativePageSignup").getAsBoolean());
                }

                // A stage value that is not an object is ignored. Inside it, only primitive fields
                // are stored, and a missing field keeps its earlier stored value.
                if (response.has("stage") && response.get("stage").isJsonObject()) {
                    JsonObject stageDescriptor = response.get("stage").getAsJsonObject();

                    if (stageDescriptor.has("enabled") && stageDescriptor.get("enabled").isJsonPrimitive()) {
                        editor.putBoolean(SharedPrefs.KEY_STAGE_ENABLED, stageDescriptor.get("enabled").getAsBoolean());
                    }

                    if (stageDescriptor.has("domain") && stageDescriptor.get("domain").isJsonPrimitive()) {
                        editor.putString(SharedPrefs.KEY_STAGE_DOMAIN, stageDescriptor.get("domain").getAsString());
                    }
                }

                if (response.has("supportId") && response.get("supportId").isJsonPrimitive()) {
                    editor.putString(SharedPrefs.KEY_SUPPORT_ID, response.get("supportId").getAsString());
                }

                // The YA_METRICS provider is removed only when the flag is present and true; false
                // or absent leaves it in place.
                if (response.has("disableYaMetricsLogging") && response.get("disableYaMetricsLogging").isJsonPrimitive() && response.get("disableYaMetricsLogging").getAsBoolean()) {
                    MetricaManager.getInstance().removeProvider(IStatSendable.STATS_PROVIDER.YA_METRICS);
                }

                // Advert settings go to the shared provider singleton only when "advert" is an
                // object.
                if (response.has("advert") && response.get("advert").isJsonObject()) {
                    JsonObject advertSettings = response.get("advert").getAsJsonObject();
                    AdvertSettingsProvider provider = AdvertSettingsProvider.getInstance();
                    provider.create(advertSettings);
                }

                // Written on every success. An absent "loggerEnabled" stores false, so a reply
                // without the field turns the logger flag off.
                editor.putBoolean(SharedPrefs.KEY_LOGGER_ENABLED, response.has("loggerEnabled") && response.get("loggerEnabled").getAsBoolean());
                editor.apply();

                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WELCOME", "get_config_after_parse");
                // Becomes true when the international flag changes or the server forces a
                // different backend ID, which makes the whole config request run again.
                boolean needReinit = false;

                // When the persistent store has no frozen flag, any international values kept in
                // the regular preferences are copied over first.
                if (!checkIfInternationalPersistExist()) {
                    transferInterValuesFromPrefsIfExist();
                }

                boolean userNotExist = checkIfUserNotExist();  //Значит незареганный. Например первый запуск.

                // The server's isInternational is applied only if the app is already international
                // or no user exists, the field is present, and the frozen lock is not set. Because
                // the lock is set at the end of this block, it applies at most once. For example,
                // a non-international user with a token never enters it.
                if ((CoreApp.isInternational() || userNotExist) && response.has("isInternational") && !SharedPrefs.getPersistInstance().isLock(SharedPrefs.KEY_INTERNATIONAL_FROZEN)) {
                    if (CoreApp.isInternational()) {
                        // needReinit is true only when the app was international and the server
                        // now says false.
                        needReinit = CoreApp.isInternational() != response.get("isInternational").getAsBoolean();
                        CoreApp.setInternational(response.get("isInternational").getAsBoolean());
                    } else {
                        CoreApp.setInternational(response.get("isInternational").getAsBoolean());
                    }

                    // Without "internationalBackendId" the backend ID defaults to 1.
                    SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL_BACKEND_ID, response.has("internationalBackendId") ? response.get("internationalBackendId").getAsInt() : 1);
                    SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_INTERNATIONAL_FROZEN);
                }

                //Здесь явно переписываем значение бэкенда, если сервер этого требует.
                if (response.has("forceChangeInternationalBackendId") && response.get("forceChangeInternationalBackendId").isJsonPrimitive()) {
                    // The app reinitializes only when the value differs: stored 1 and forced 2
                    // stores 2 and reruns init; stored 2 and forced 2 changes nothing.
                    int forcedBackendId = response.get("forceChangeInternationalBackendId").getAsInt();
                    if (SharedPrefs.getPersistInstance().getInt(SharedPrefs.KEY_INTERNATIONAL_BACKEND_ID) != forcedBackendId) {
                        SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL_BACKEND_ID, forcedBackendId);
                        needReinit = true;
                    }
                }

                //Отмечаем, что конфиг получен
                SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_INTERNATIONAL_SET_FROM_QUERY);
                // A reinit repeats the config request with the new values, and the retry counter
                // is not reset.
                if (needReinit) {
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WELCOME", "re_init");
                    init();
                } else {
                    next();
                }
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                // On an authorization failure the token, the secret and the whole regular
                // preferences instance are cleared. The request is then sent again without
                // counting against the retry limit.
                if (error != null && error.getCode() == OapiRequest.CODE_CANT_AUTHORIZE_USER) {
                    SharedPrefs.getInstance().clearToken();
                    SharedPrefs.getInstance().clearSecret();
                    SharedPrefs.getInstance().clear();
                    init();
                    return;
                }

                if (triesForGetConfig < maxTriesForGetConfig) {
                    // Builds names such as "get_config_error__fs_tries_0", with "cloud" instead of
                    // "fs" when the app is international.
                    String eventName = "get_config_error__" + (CoreApp.isInternational() ? "cloud" : "fs") + "_";
                    eventName += "tries_" + triesForGetConfig;
                    MetricaManager.getInstance().send("ACTIVITY_WELCOME", eventName);
                    MetricaManager.getInstance().send("ACTIVITY_WELCOME", "get_config_error_code_" + (error == null ? "empty" : error.getCode()));
                    triesForGetConfig++;
                    init();

                } else {
                    MetricaManager.getInstance().send("ACTIVITY_WELCOME", "get_config_show_error_page");
                    // The view change is posted to the main looper because views may only be
                    // changed on the UI thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mRequestErrorBlock.setVisibility(View.VISIBLE);
                    });
                }

                // Install tracking runs after each counted error, whether another retry follows or
                // the error block is shown.
                trackInstall();
            }
        });
    }

    /**
     * Reads the frozen flag from the persistent store only.
     */
    private boolean checkIfInternationalPersistExist() {
        return SharedPrefs.getPersistInstance().getBoolean(SharedPrefs.KEY_INTERNATIONAL_FROZEN);
    }

    /**
     * Copies the international flags from the regular preferences into the persistent store, but
     * only when the regular store had the frozen flag. Backend ID 1 is written only for an
     * international value.
     */
    private void transferInterValuesFromPrefsIfExist() {
        if (SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_INTERNATIONAL_FROZEN)) {
            boolean international = SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_INTERNATIONAL);
            if (international) {
                SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL_BACKEND_ID, 1);
            }
            SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL_SET, true);
            SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL, international);
            SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL_FROZEN, true);
        }
    }

    /**
     * A user counts as missing when there is no token and the persistent store has no frozen flag.
     */
    private boolean checkIfUserNotExist() {
        return (SharedPrefs.getInstance().getToken() == null && !checkIfInternationalPersistExist());
    }

    /**
     * Sends the install tracking and then opens the web view screen with CLEAR_TOP and no
     * transition animation.
     */
    private void next() {
        trackInstall();

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WELCOME", "go_to_webview_1");
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        safedk_WelcomeActivity_startActivity_1f00b2c992472d9665f5d733c9fb15d1(this, intent);
    }

    /**
     * Does nothing once the persistent lock is set. Otherwise it sends two install requests, and a
     * successful reply to either one sets the lock. Errors are ignored, so a later call tries
     * again.
     */
    private void trackInstall() {
        if (!SharedPrefs.getPersistInstance().isLock(SharedPrefs.KEY_INSTALL_TRACK_LOCK)) {
            // Gathers OS version, network operator name, locale language and country, and device
            // model as the fingerprint sent with the first request.
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            JsonObject fingerprint = new JsonObject();
            fingerprint.addProperty("os_version", Build.VERSION.RELEASE);
            fingerprint.addProperty("carrier", telephonyManager.getNetworkOperatorName());
            fingerprint.addProperty("language", Locale.getDefault().getLanguage());
            fingerprint.addProperty("country_code", Locale.getDefault().getCountry());
            fingerprint.addProperty("device_model", Build.MODEL);
            OapiRequest.Parameters parameters = new OapiRequest.Parameters();
            parameters.put("service_id", BaseApp.APP_SERVICE_ID);
            parameters.put("adv_id", BaseApp.getGoogleAid());
            parameters.put("fp_data", fingerprint);
            new OapiRequest("statistic.install", parameters).send(new OapiRequest.OapiCallbackObject() {
                @Override
                public void onSuccess(JsonObject response) {
                    // The lock is set and "adv" is emitted only when the reply contains "adv_id".
                    if (response.has("adv_id")) {
                        SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_INSTALL_TRACK_LOCK);
                        installSubject.onNext("adv");
                    }

                }

                @Override
                public void onError(OapiRequest.OapiError error) {
                }
            });
            // The second request reuses the variable with new parameters and passes an extra
            // constructor argument of 2.
            parameters = new OapiRequest.Parameters();
            parameters.put("adv_id", BaseApp.getGoogleAid());
            parameters.put("service_id", BaseApp.APP_SERVICE_ID);
            parameters.put("attribution", "");
            parameters.put("platform_id", 1);
            String pndTrackerDeviceId = PNDTracker.getInstance().getDeviceId();
            if (pndTrackerDeviceId != null) {
                parameters.put("pndtracker_id", pndTrackerDeviceId);
            }

            new OapiRequest("statistic.install", parameters, 2).send(new OapiRequest.OapiCallbackObject() {
                @Override
                public void onSuccess(JsonObject response) {
                    // A true "status" sets the lock; the track ID is stored and "track" emitted
                    // only when "track_id" is present.
                    if (response.has("status") && response.get("status").getAsBoolean()) {
                        SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_INSTALL_TRACK_LOCK);
                        if (response.has("track_id")) {
                            SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_TRACK_ID, response.get("track_id").getAsString());
                            installSubject.onNext("track");
                        }
                    }

                }

                @Override
                public void onError(OapiRequest.OapiError error) {
                }
            });
        }

    }

    /**
     * Hides the error block and resets the counter, so a retry gets two more automatic retries
     * before the block shows again.
     */
    @OnClick({R.id.button_retry})
    public void retry(View view) {
        mRequestErrorBlock.setVisibility(View.GONE);
        triesForGetConfig = 0;
        MetricaManager.getInstance().send("ACTIVITY_WELCOME", "click_retry_request");
        init();
    }

    /**
     * Exposes the shared subject for subscribing to "adv" and "track" install results.
     */
    public static ReplaySubject<String> getInstallSubject() {
        return installSubject;
    }

    /**
     * Logs a fixed debug line, then starts the activity through the given activity; a null intent
     * is skipped with no effect.
     */
    public static void safedk_WelcomeActivity_startActivity_1f00b2c992472d9665f5d733c9fb15d1(WelcomeActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/galbeto/core/ui/WelcomeActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Layout resource for this screen.
     */
    @Override
    public int getLayoutResource() {
        return R.layout.activity_welcome;
    }
}
