/*
 * Bridges JavaScript calls from a WebView page to native app features: session tokens, user id,
 * ads, consent, analytics events, billing, badges, vibration and backend switching. The page calls
 * invokeMethod with a method name, a JSON params string and a numeric callback id, and the switch
 * sends each name to a private handler or to a helper class. Handlers that answer build a script
 * from JS_TEMPLATE and pass it to the WebViewListener's evaluateJavascript, and removeCallback
 * sends an empty answer so the page can drop its pending callback. The listener is the hosting
 * activity, so every page-facing effect is skipped when that activity does not implement
 * WebViewListener.
 */
package com.galbeto.core.webapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cloud.itpub.api.PNDTracker;

import com.galbeto.core.BuildConfig;
import com.galbeto.core.application.BaseApp;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.fcm.FcmManager;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.oapi.OapiSession;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.utils.PNDTrackerABTestsHelper;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.galbeto.core.webapp.fsstat.FsStatMethod;
import com.galbeto.core.webapp.getpricies.GetPricesMethod;
import com.galbeto.core.webapp.location.GetLocationMethod;
import com.galbeto.core.webapp.metricastat.MetricaStatMethod;
import com.galbeto.core.webapp.pndtracker.PndTrackerMethod;
import com.galbeto.core.webapp.sign.SignMethod;
import com.galbeto.core.webapp.subscribe.SubscribeMethod;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WebAppInterface {
    /**
     * The first %d takes the callback id and %s takes a JavaScript value; for id 5 and the value
     * {'gender':1} this yields window.webviewBridgeJs.callback(5, {'gender':1});.
     */
    public static String JS_TEMPLATE = "window.webviewBridgeJs.callback(%d, %s);";

    private Activity mActivity;
    /**
     * Stays null when the activity is not a WebViewListener, which is why nearly every handler
     * checks it before calling into the page.
     */
    private WebViewListener mListener;
    /**
     * Assigned in checkAdmobGDPRConsent and read later by loadForm's callbacks, so loadForm must
     * only run after that assignment.
     */
    private ConsentInformation consentInformation;

    public WebAppInterface(Activity activity) {
        mActivity = activity;
        // Casting the activity once here lets the handlers call back into the page without holding
        // a separate listener reference.
        if (activity instanceof WebViewListener)
            this.mListener = (WebViewListener) activity;
    }

    @JavascriptInterface
    public void invokeMethod(String method, String params, int callbackId) {
        // A null method throws here, and an unknown name matches no case, so the call is ignored
        // and its callback is never answered.
        switch (method.trim()) {
            case "save_token":
                saveToken(params, callbackId);
                break;

            case "save_uid":
                saveUid(params);
                break;

            case "logout":
                logout(callbackId);
                break;

            case "get_signup_gender":
                getSignupGender(callbackId);
                break;

            case "facebook_event":
                sendFacebookEvent(params);
                break;

            case "firebase_event":
                sendFirebaseEvent(params);
                break;

            case "show_signup":
                showSignup(callbackId);
                break;

            case "ads_load":
                adLoad(params);
                break;
            case "ads_intent":
                adIntent(params);
                break;
            case "ads_intent_suppressed":
                adIntentSuppressed(params);
                break;
            case "ads_show":
                adShow(params);
                break;

            case "ads_status":
                getAdStatusJson(params, callbackId);
                break;

            case "update_push_token":
                updatePushToken();
                break;

            case "metrica_stat":
                new MetricaStatMethod(params, mListener, callbackId).send();
                break;

            case "fs_stat":
                new FsStatMethod(params, mListener, callbackId).send();
                break;

            case "set_badge":
                setBadgeCounter(params);
                break;
            case "change_backend":
                changeBackend(callbackId, params);
                break;
            case "get_pricies":
                new GetPricesMethod(mActivity, mListener, callbackId).getProductDetailsList(params);
                break;
            case "subscribe":
                new SubscribeMethod(mActivity, mListener, callbackId).processBuySubscription(params, callbackId);
                break;
            case "ads_load_inline":
                adInlineLoad(params);
                break;
            case "ads_inline_show":
                adInlineShow();
                break;
            case "ads_inline_hide":
                adInlineHide();
                break;
            case "pnd_tracker":
                // Constructing the helper is the whole action; no further method is called on it
                // here.
                new PndTrackerMethod(mListener, callbackId, params);
                break;
            case "picker_photo":
                // A params string that is not a JSON object makes parseString or getAsJsonObject
                // throw, and the exception leaves invokeMethod; most handlers below share this
                // behaviour.
                JsonObject jsonObjectPicker = JsonParser.parseString(params).getAsJsonObject();
                if (jsonObjectPicker.has("new_picker")) {
                    // When new_picker is present, max_count must be present too, because get
                    // returns null for a missing key and getAsInt would then throw.
                    SharedPrefs.getInstance().set(SharedPrefs.KEY_PHOTO_PICKER, jsonObjectPicker.get("new_picker").getAsBoolean());
                    SharedPrefs.getInstance().set(SharedPrefs.KEY_MAX_PHOTO_COUNT, jsonObjectPicker.get("max_count").getAsInt());
                }
                break;
            case "sign":
                signRequest(params, callbackId);
                break;
            case "save_secret":
                saveSecret(params, callbackId);
                break;
            case "refresh_token":
                refreshToken(params, callbackId);
                break;

            case "get_location":
                // As with the tracker method, the GetLocationMethod constructor receives the
                // callback id and listener and is not called further here.
                new GetLocationMethod(mActivity, callbackId, mListener);
                break;
            case "hide_card_ad":
                hideCardAd();
                break;
            case "openBrowser":
                openBrowser(params);
                break;
            case "vibrate":
                vibrate();
                break;
        }
    }

    /**
     * Asks the User Messaging Platform for fresh consent status, and loads the consent form only
     * when one is available for this user.
     */
    private void checkAdmobGDPRConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
        consentInformation.requestConsentInfoUpdate(
                mActivity,
                params,
                () -> {
                    // Only this availability outcome is logged to metrics; a failed update falls
                    // into the empty error lambda below and shows nothing.
                    if (consentInformation.isConsentFormAvailable()) {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_form_available");
                        loadForm();
                    } else {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_form_not_available");
                    }
                },
                (formError) -> {

                });
    }

    /**
     * Loads the form and acts on the stored consent status: REQUIRED shows the form, while
     * OBTAINED, NOT_REQUIRED and unknown statuses are only logged.
     */
    private void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                mActivity,
                (consentForm) -> {
                    switch (consentInformation.getConsentStatus()) {
                        case ConsentInformation.ConsentStatus.OBTAINED:
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_obtained");
                            break;
                        case ConsentInformation.ConsentStatus.REQUIRED:
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_required");
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_show");
                            consentForm.show(
                                    mActivity,
                                    (formError) -> {
                                        // Form dismissed: reload to re-check the status
                                        loadForm();
                                    }
                            );
                            break;
                        case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_not_required");
                            break;
                        default:
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_unknown_status");
                            break;
                    }
                },
                (formError) -> {
                }
        );
    }

    /**
     * Consent is checked only for a signed-in session (a token is present) and only when the
     * current advert settings ask for the consent flow.
     */
    private void checkConsent() {
        if (OapiSession.getInstance().getToken() == null || !AdvertSettingsProvider.getInstance().isNeedToShowAdmobConsent())
            return;

        checkAdmobGDPRConsent();
    }

    /**
     * SignMethod builds the whole callback script from the parsed params and callback id, and this
     * method just evaluates it in the page.
     */
    private void signRequest(String params, int callbackId) {
        JsonObject jsonObjectSign = JsonParser.parseString(params).getAsJsonObject();
        String signInvoke = SignMethod.getInstance().sign(jsonObjectSign, callbackId);
        if(mListener != null){
            mListener.evaluateJavascript(signInvoke);
        }
    }

    /**
     * Vibrates for 200 milliseconds, using VibrationEffect on Android O and later and the older
     * millisecond overload before that.
     */
    private void vibrate(){
        Vibrator vibrator = (Vibrator) CoreApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);

        // getSystemService may return null for the vibrator service, so this returns with no
        // effect.
        if (vibrator == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }
    private void updatePushToken() {
        FcmManager.getInstance().renewToken();
    }

    /**
     * Opens a URL from params in an external app; with no url key the URL stays empty and the
     * intent is still sent.
     */
    private void openBrowser(String params) {
        Gson gson = new Gson();
        JsonObject results = gson.fromJson(params, JsonObject.class);
        String url = "";

        if (results.has("url"))
            url = results.get("url").getAsString();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing on the device opens the url
        }
    }

    /**
     * Stores the session token when present, always answers the callback empty, and then registers
     * for push messages whether or not a token was given.
     */
    private void saveToken(String params, int callbackId) {
        Gson gson = new Gson();
        JsonObject results = gson.fromJson(params, JsonObject.class);

        if (results.has("token")) {
            String token = results.get("token").getAsString();
            OapiSession.getInstance().setToken(token);
        }
        removeCallback(callbackId);
        FcmManager.getInstance().register(mActivity);
    }

    /**
     * Stores the refresh secret read as a long, which refreshToken later sends back to the server;
     * the callback is answered empty whether or not the key was present.
     */
    private void saveSecret(String params, int callbackId) {
        Gson gson = new Gson();
        JsonObject results = gson.fromJson(params, JsonObject.class);
        long secret;
        if (results.has("secret")) {
            secret = results.get("secret").getAsLong();
            SharedPrefs.getInstance().set(SharedPrefs.KEY_REFRESH_SECRET, secret);
        }
        removeCallback(callbackId);
    }

    /**
     * Re-authorizes with auth.authorize using the app id, advertising id, track id and the stored
     * refresh secret, then replaces both the token and the refresh secret from the reply.
     */
    private void refreshToken(String params, int callbackId) {
        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("app_id", CoreApp.getAppId());
        parameters.put("type", 4);
        parameters.put("adv_id", BaseApp.getGoogleAid());
        parameters.put("refresh_secret", SharedPrefs.getInstance().getLong(SharedPrefs.KEY_REFRESH_SECRET));
        parameters.put("track_id", SharedPrefs.getPersistInstance().get(SharedPrefs.KEY_TRACK_ID));
        OapiRequest authorizeRequest =
                new OapiRequest("auth.authorize", parameters);
        authorizeRequest.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject root) {
                String reqStatus = root.get("status").getAsString();
                // Any status other than OK clears the callback and leaves the stored token and
                // secret unchanged.
                if (!reqStatus.equals("OK")) {
                    removeCallback(callbackId);
                    return;
                }

                String token = root.get("token").getAsString();
                long refreshSecret = root.get("refresh_secret").getAsLong();

                OapiSession.getInstance().setToken(token);
                // The reply's new refresh secret overwrites the stored one, so the next refresh
                // uses the latest value.
                SharedPrefs.getInstance().set(SharedPrefs.KEY_REFRESH_SECRET, refreshSecret);

                if (mListener != null) {
                    Gson gson = new Gson();
                    JsonObject resultsJson = new JsonObject();
                    resultsJson.addProperty("token", token);
                    resultsJson.addProperty("secret", refreshSecret);

                    String resultsString = gson.toJson(resultsJson);
                    // Gson output such as {"token":"abc","secret":42} becomes
                    // {'token':'abc','secret':42}, which the template inserts as a JavaScript
                    // object literal.
                    String resultsJs = resultsString.replace("\"", "'");
                    String result = String.format(Locale.ENGLISH, JS_TEMPLATE, callbackId, resultsJs);
                    mListener.evaluateJavascript(result);
                }
            }

            @Override
            public void onError(OapiRequest.OapiError e) {
                removeCallback(callbackId);
            }
        });
    }

    /**
     * Both placement and fakePlacement are required here; a missing key yields null from get and
     * the call throws.
     */
    private void adIntentSuppressed(String params) {
        Log.d("AD_INTENT_SUPPRESSED", params);
        JsonObject jsonObjectAdIntent = JsonParser.parseString(params).getAsJsonObject();
        String placement = jsonObjectAdIntent.get("placement").getAsString();
        String placementSuppressed = jsonObjectAdIntent.get("fakePlacement").getAsString();
        // getOrCreate's result is cast to AdsMediationBase, so this handler works only for
        // placements backed by that class.
        AdsMediationBase ad = (AdsMediationBase) AdMediationProvider.getInstance().getOrCreate(placement);
        // The fake placement is mapped to a mediation placement id before logging, while the real
        // placement selects which ad object records it.
        ad.logIntentSuppressed(AdMediationProvider.getInstance().getMediationPlacementId(placementSuppressed));
    }

    /**
     * Same parsing and required keys as adIntentSuppressed, but it records a normal intent instead
     * of a suppressed one.
     */
    private void adIntent(String params) {
        Log.d("AD_INTENT", params);
        JsonObject jsonObjectAdIntent = JsonParser.parseString(params).getAsJsonObject();
        String placement = jsonObjectAdIntent.get("placement").getAsString();
        String placementSuppressed = jsonObjectAdIntent.get("fakePlacement").getAsString();
        AdsMediationBase ad = (AdsMediationBase) AdMediationProvider.getInstance().getOrCreate(placement);
        ad.logIntent(AdMediationProvider.getInstance().getMediationPlacementId(placementSuppressed));
    }

    /**
     * Loading starts only when a placement is given; without one the call does nothing.
     */
    private void adLoad(String params) {
        Log.d("AD_SHOW_adLoad", params);
        JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
        if (jsonObject.has("placement")) {
            String placement = jsonObject.get("placement").getAsString();
            if (mListener != null) {
                mListener.startLoadAd(placement);
            }
        }
    }

    /**
     * Inline ads need both a placement and an interval; with either missing nothing is started.
     */
    private void adInlineLoad(String params) {
        JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
        if (jsonObject.has("placement") && jsonObject.has("interval")) {
            String placement = jsonObject.get("placement").getAsString();
            long interval = jsonObject.get("interval").getAsLong();
            if (mListener != null) {
                mListener.startLoadInlineAd(placement, interval);
            }
        }
    }

    private void adInlineShow() {
        if (mListener != null) {
            mListener.showInlineAdvert();
        }
    }

    private void adInlineHide() {
        if (mListener != null) {
            mListener.hideInlineAdvert();
        }
    }

    private void hideCardAd() {
        if (mListener != null) {
            mListener.hideCardAd();
        }
    }

    /**
     * Only placement is required; fakePlacement falls back to an empty string and preloader_time
     * to 1500, so {"placement":"p"} shows p with a 1500 preloader time and no fake placement.
     */
    private void adShow(String params) {
        Log.d("AD_SHOW_adShow", params);

        JsonObject jsonObjectAdShow = JsonParser.parseString(params).getAsJsonObject();
        String placement;
        String placementSuppressed;
        long preloaderTime;
        if (jsonObjectAdShow.has("placement")) {
            placement = jsonObjectAdShow.get("placement").getAsString();
        } else {
            return;
        }

        if (jsonObjectAdShow.has("fakePlacement")) {
            placementSuppressed = jsonObjectAdShow.get("fakePlacement").getAsString();
        } else {
            placementSuppressed = "";
        }

        if (jsonObjectAdShow.has("preloader_time")) {
            preloaderTime = jsonObjectAdShow.get("preloader_time").getAsLong();
        } else {
            preloaderTime = 1500L;
        }

        if (mListener != null) {
            mListener.showAdvert(placement, preloaderTime, placementSuppressed);
        }
    }

    /**
     * Answers with the listener's status for a placement; with no placement it returns without
     * answering the callback.
     */
    private void getAdStatusJson(String params, int callbackId) {
        JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
        String placement;
        if (jsonObject.has("placement")) {
            placement = jsonObject.get("placement").getAsString();
        } else {
            return;
        }

        String jsonAdStatus;
        if (mListener != null) {
            // For callback 3 and status S this evaluates window.webviewBridgeJs.callback(3,
            // {'ad_placement_status': 'S'});.
            jsonAdStatus = String.format(Locale.ENGLISH, JS_TEMPLATE, callbackId,
                    String.format("{'ad_placement_status': '%s'}", getAdStatus(placement)));
            mListener.evaluateJavascript(jsonAdStatus);
        }
    }

    /**
     * Falls back to the string "empty" when there is no listener to ask.
     */
    private String getAdStatus(String placement) {
        if (mListener != null) {
            return mListener.getAdStatus(placement);
        } else {
            return "empty";
        }
    }

    /**
     * Runs after the page learns the user id: it stores the id, sends pending session info, then
     * refreshes the app config and checks ad consent.
     */
    private void saveUid(String params) {
        Log.e("Bridge", params);
        JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
        // A missing uid and an explicit JSON null are both treated as no uid.
        String uid = jsonObject.has("uid") && !jsonObject.get("uid").isJsonNull() ? jsonObject.get("uid").getAsString() : null;

        if (uid != null) {
            SharedPrefs.getInstance().set(SharedPrefs.KEY_USER_ID_PREF, uid);
            // The tracker's user id is set only once; an id it already holds is kept even when a
            // different uid arrives.
            if (PNDTracker.getInstance().getUserId() == null) {
                PNDTracker.getInstance().setUserId(uid);
            }
            // The profile id is read back through CoreApp.getUserIdString rather than taken from
            // the uid above.
            YandexMetrica.setUserProfileID(CoreApp.getUserIdString());

            sendSessionInfo();
        }

        // Getting ads
        updateConfig();
        checkConsent();
    }

    /**
     * Sends session data to user.sessionStarted only while the saved-data flag is set, falling
     * back to PNDTracker values for any field missing from prefs.
     */
    private void sendSessionInfo() {
        if (!SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_SESSION_DATA_SAVED, false)) {
            return;
        }
        SharedPrefs prefs = SharedPrefs.getInstance();
        long sessionId = prefs.getLong(SharedPrefs.KEY_SESSION_ID, PNDTracker.getInstance().getSessionId());
        long sessionNumber = prefs.getLong(SharedPrefs.KEY_SESSION_NUMBER, PNDTracker.getInstance().getSessionNumber());
        boolean sessionFirstStart = prefs.getBoolean(SharedPrefs.KEY_SESSION_FIRST, PNDTracker.getInstance().getDeviceInfo().isFirstStart());

        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("session_id", sessionId);
        parameters.put("session_number", sessionNumber);
        parameters.put("session_first_start", sessionFirstStart);
        OapiRequest oapiRequest = new OapiRequest("user.sessionStarted", parameters, 1);

        oapiRequest.send(new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement root) {
                // The flag is removed only on success, so a failed send keeps it and the next
                // saveUid tries again.
                SharedPrefs.getInstance().remove(SharedPrefs.KEY_SESSION_DATA_SAVED);
            }

            @Override
            public void onError(OapiRequest.OapiError e) {

            }
        });
    }

    /**
     * Requests meeting.getConfig with the build code and device identifiers, adding the tracker
     * and advertising ids only when they are known.
     */
    private void updateConfig() {
        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("build", BuildConfig.VERSION_CODE);
        parameters.put("deviceId", CoreApp.getDeviceId_2());
        String pndTrackerId = PNDTracker.getInstance().getDeviceId();
        if (pndTrackerId != null) {
            parameters.put("pndtracker_id", pndTrackerId);
        }

        if (CoreApp.getGoogleAid() != null) {
            parameters.put("adv_id", CoreApp.getGoogleAid());
        }

        OapiRequest oapiRequest = new OapiRequest("meeting.getConfig", parameters);

        oapiRequest.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject root) {
                // Each section is applied only when present as a JSON object; a reply missing both
                // changes nothing, and request errors are ignored.
                if (root.has("advert") && root.get("advert").isJsonObject()) {
                    JsonObject advert = root.get("advert").getAsJsonObject();
                    AdvertSettingsProvider.getInstance().create(advert);
                }
                if (root.has("testGroups") && root.get("testGroups").isJsonObject()) {
                    JsonObject testGroups = root.get("testGroups").getAsJsonObject();
                    // The test group object is handed to the helper, and assign applies it.
                    PNDTrackerABTestsHelper pndTrackerABTestsHelper = new PNDTrackerABTestsHelper(testGroups);
                    pndTrackerABTestsHelper.assign();
                }
            }

            @Override
            public void onError(OapiRequest.OapiError e) {

            }
        });
    }

    /**
     * Sets the launcher icon badge to the integer in value; no value, or a launcher without badge
     * support, leaves the badge unchanged.
     */
    private void setBadgeCounter(String params) {
        JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
        int badgeCount;
        if (jsonObject.has("value")) {
            badgeCount = jsonObject.get("value").getAsInt();
        } else {
            return;
        }

        if (ifBadgerSupports()) {
            ShortcutBadger.applyCount(CoreApp.getAppContext(), badgeCount);
        }
    }

    private boolean ifBadgerSupports() {
        return ShortcutBadger.isBadgeCounterSupported(CoreApp.getAppContext());
    }

    /**
     * Switches the backend by storing its id, tearing down ads and restarting at WelcomeActivity;
     * a missing backend_id makes the call a no-op, with no callback answer.
     */
    private void changeBackend(int callbackId, String params) {
        JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
        int backendId;
        if (jsonObject.has("backend_id")) {
            backendId = jsonObject.get("backend_id").getAsInt();
        } else {
            return;
        }

        // Saved before the restart so the relaunched app starts against the new backend.
        SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL_BACKEND_ID, backendId);

        // The page's callback is answered before the ad teardown and the activity restart.
        removeCallback(callbackId);
        AdMediationProvider.getInstance().clearMediations();
        AdMediationProvider.getInstance().destroy();
        Intent intent = new Intent(mActivity, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity; CLEAR_TOP brings WelcomeActivity to the top of its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        CoreApp.getAppContext().startActivity(intent);
    }

    /**
     * Ends the session by clearing the stored token and prefs, page cookies, the in-memory session
     * token and all ad mediations, then handing off to the listener.
     */
    private void logout(int callbackId) {
        SharedPrefs.getInstance().clearToken();
        SharedPrefs.getInstance().clear();
        // Clearing cookies touches the WebView, so it is posted to the main thread; the steps
        // below keep running on the bridge thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.clearCookies();
            }
        });
        removeCallback(callbackId);
        OapiSession.getInstance().clearToken();
        AdMediationProvider.getInstance().clearMediations();
        AdMediationProvider.getInstance().destroy();
        // hideInlineAdvert and logout are called directly on the calling thread, not posted like
        // the cookie clearing.
        if (mListener != null) {
            mListener.hideInlineAdvert();
            mListener.logout();
        }
    }

    /**
     * Replies with the stored signup gender, or 1 when none is stored, giving {'gender':1};
     * without a listener it tries to clear the callback instead.
     */
    private void getSignupGender(int callbackId) {
        if (mListener != null) {
            Gson gson = new Gson();
            JsonObject resultsJson = new JsonObject();
            int gender = SharedPrefs.getInstance().getInt(SharedPrefs.KEY_SIGNUP_GENDER, 1);
            resultsJson.addProperty("gender", gender);

            String resultsString = gson.toJson(resultsJson);
            String resultsJS = resultsString.replace("\"", "'");
            String result = String.format(Locale.ENGLISH, JS_TEMPLATE, callbackId, resultsJS);
            mListener.evaluateJavascript(result);
        } else {
            removeCallback(callbackId);
        }
    }

    /**
     * The signup screen is shown on the main thread; the callback id is not answered here.
     */
    private void showSignup(int callbackId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.showSignup();
            }
        });
    }

    /**
     * Evaluates the template with an empty value, such as window.webviewBridgeJs.callback(4, );
     * for id 4, so the page callback runs with no result.
     */
    private void removeCallback(int callbackId) {
        if (mListener != null) {
            String nullCallback = String.format(Locale.ENGLISH, JS_TEMPLATE, callbackId,
                    "");
            mListener.evaluateJavascript(nullCallback);
        }
    }

    /**
     * Logs each string in the events array as its own event; any failure, including a missing
     * array or malformed JSON, is swallowed and logs nothing.
     */
    private void sendFacebookEvent(String params) {
        try {
            JsonObject jsonObjectFbEvent = JsonParser.parseString(params).getAsJsonObject();
            JsonArray eventsArray = jsonObjectFbEvent.getAsJsonArray("events");
            Type eventsType = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> events = new Gson().fromJson(eventsArray, eventsType);
            for (String event : events) {
                AppEventsLogger logger = AppEventsLogger.newLogger(CoreApp.getAppContext());
                logger.logEvent(event);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Logs a Firebase event named by name, with currency and value added to the bundle only when
     * present; without a name nothing is logged.
     */
    private void sendFirebaseEvent(String params) {
        JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
        String event;
        if (jsonObject.has("name")) {
            event = jsonObject.get("name").getAsString();
        } else {
            return;
        }
        Bundle bundle = new Bundle();
        if (jsonObject.has("currency")) {
            bundle.putString("currency", jsonObject.get("currency").getAsString());
        }
        if (jsonObject.has("value")) {
            bundle.putDouble("value", jsonObject.get("value").getAsDouble());
        }
        FirebaseAnalytics.getInstance(CoreApp.getAppContext()).logEvent(event, bundle);
    }
}
