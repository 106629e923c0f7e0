/*
 * Builds, signs and sends form-encoded POST calls to the server's method API, and turns the JSON
 * replies into callbacks on the main thread. send() builds the multipart body in prepareRequest
 * (session token, locale, build, a corrected timestamp and the caller's parameters), signs the
 * non-file values with getEncodedSecret, and enqueues the call on one shared OkHttp client.
 * Network failures and "too many requests" errors re-enter send with growing delays. Replies go
 * through processResponse, which forwards backend analytics events, renews the FCM token when
 * asked, and on token errors calls auth.authorize before sending the same request again.
 * Per-instance counters cap both retries and session restores, and the callback adapter classes
 * check the JSON type of the result before handing it over.
 */
package com.galbeto.core.oapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cloud.itpub.api.PNDTracker;

import com.galbeto.core.BuildConfig;
import com.galbeto.core.application.BaseApp;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.fcm.FcmManager;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.BaseUtils;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.BackendFirebaseEvents;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

public class OapiRequest {
    /**
     * Sent as the vendor form field on every request and in the login URL built for the web-view
     * restore.
     */
    public static final String VENDOR_ANDROID = "2";
    private static final int DEFAULT_API_VERSION = 1;
    private static final String DEFAULT_MIME_TYPE = "image/jpeg";

    /**
     * Server error codes read from error.code. Codes 4, 5 and 7 (token problems) and 15 and 103
     * start a session restore in processResponse, and 6 is retried like a network failure.
     */
    public static final int CODE_UNKNOWN_ERROR = 1;
    public static final int CODE_APP_IS_OFF = 2;
    public static final int CODE_UNKNOWN_METHOD = 3;
    public static final int CODE_INVALID_TOKEN = 4;
    public static final int CODE_WRONG_TOKEN_TYPE = 5;
    public static final int CODE_TOO_MANY_REQUESTS = 6;
    public static final int CODE_EXPIRED_TOKEN = 7;
    public static final int CODE_INVALID_REQUEST = 8;
    public static final int CODE_ACCESS_DENIED = 15;
    public static final int CODE_NOT_FOUND = 16;
    public static final int CODE_DISABLED_METHOD = 23;

    public static final int CODE_INVALID_APP_ID = 101;
    public static final int CODE_INVALID_USER_ID = 103;

    /**
     * Client-side code for giving up on re-authorization, used when the restore limit is reached
     * or auth.authorize does not return status OK.
     */
    public static final int CODE_CANT_AUTHORIZE_USER = 200;


    /**
     * String-keyed map of request fields. Values are sent with toString(), File values become file
     * parts, and null values are skipped.
     */
    public static class Parameters extends HashMap<String, Object> {
        public Parameters() {
        }

        public Parameters(int initialCapacity) {
            super(initialCapacity);
        }

        public Parameters(int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
        }

        public Parameters(Map<? extends String, ?> map) {
            super(map);
        }
    }

    private static final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .tlsVersions(TlsVersion.TLS_1_3,TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
            .cipherSuites(
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA)
            .build();

    /**
     * One client shared by every request, so all instances use the same connection pool and
     * dispatcher. Connect waits 7 seconds, reads and writes 10, and BASIC logging records request
     * and response lines.
     */
    private static final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .connectionSpecs(Collections.singletonList(spec))
            .connectionSpecs(Arrays.asList(
                    ConnectionSpec.MODERN_TLS,
                    ConnectionSpec.CLEARTEXT

            ))
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .addInterceptor(new Interceptor() {

                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response = chain.proceed(request);
                    return response;
                }
            }).build();

    private static final JsonParser jsonParser = new JsonParser();

    /**
     * Counts session restores started by this instance; tryRestoreSession stops once it reaches 2.
     */
    private int mRestoreTokenCounter;

    private final String method;
    private final Parameters parameters;
    private final int version;
    /**
     * Read again at each retry and at response time, so calling resetCallback() before completion
     * stops any later delivery through those paths.
     */
    private OapiCallback mCallback;
    /**
     * When false, the first network failure goes straight to processResponse with an empty object,
     * which reports an OapiNetworkError.
     */
    private boolean retry = true;
    /**
     * Incremented on every send of this instance, including retries and the re-send after a
     * session restore, so all of these share one retry budget.
     */
    private int mRequestCounter = 0;
    private static int mAllRequestsCounter = 0;
    private boolean dontRestoreTokenWithWebView = false;
    /**
     * Receives short string codes only for meeting.getConfig failures. It is called on the HTTP
     * callback thread, not posted to the main thread.
     */
    private IOapiRequestErrorCallback mGetConfigErrorCallback;

    public void setGetConfigErrorCallback(IOapiRequestErrorCallback callback) {
        mGetConfigErrorCallback = callback;
    }

    public static String getOapiUrl() {
        return "https://" + CoreApp.getDomain() + "/oapi/method/";
    }

    private static String getOauthUrl() {
        return "https://" + CoreApp.getDomain() + "/oauth/authorize";
    }

    /**
     * Writes bi_country_code into the given map itself when the tracker's device info has a
     * country, so a map the caller reuses carries that key afterwards.
     */
    public OapiRequest(String method, Parameters parameters, int version) {
        this.method = method;
        this.parameters = parameters;
        this.version = version;

        if (CoreApp.isPNDTrackerDeviceInfoInited() && PNDTracker.getInstance().getDeviceInfo() != null && PNDTracker.getInstance().getDeviceInfo().getCountry() != null) {
            parameters.put("bi_country_code", PNDTracker.getInstance().getDeviceInfo().getCountry());
        }
    }

    /**
     * Uses API version 1.
     */
    public OapiRequest(String method, Parameters parameters) {
        this(method, parameters, DEFAULT_API_VERSION);
    }

    public OapiRequest(String method) {
        this(method, new Parameters());
    }

    public OapiRequest(String method, int version) {
        this(method, new Parameters(), version);
    }

    /**
     * Returns the enqueued Call, or null when the gate below holds the request back; on that path
     * no callback is ever invoked. Each call rebuilds and re-signs the request, so retries pick up
     * a fresh token and timestamp.
     */
    public Call send(final OapiCallback callback) {

        mCallback = callback;
        Request request = prepareRequest();
        mRequestCounter++;
        mAllRequestsCounter++;
        Call call = null;

        // Until the persistent international lock is set, only meeting.getConfig and
        // auth.authorize go out, which lets config loading and session restore run before that
        // point.
        if(!SharedPrefs.getPersistInstance().isLock(SharedPrefs.KEY_INTERNATIONAL_SET_FROM_QUERY) && !method.equals("meeting.getConfig") && !method.equals("auth.authorize")){
            Log.e("Oapi", "we not send request");
            Log.i("==routing", "method:"+this.method+";no");
        }else {

            Log.i("==routing", "method:"+this.method+";yes");

            call = mHttpClient.newCall(request);
            // Start time for the per-method duration written to RequestLogger.
            long startRequestTimer = Calendar.getInstance().getTimeInMillis();

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    boolean isGetConfig = method.equals("meeting.getConfig");

                    // An unknown host on the config call is reported as no connection, but the
                    // retry logic below still runs.
                    if (isGetConfig && e instanceof UnknownHostException) {

                        if (mGetConfigErrorCallback != null) {
                            mGetConfigErrorCallback.onRequestError("no_internet_connection");
                        }
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "WAITING_GET_CONFIG", "no_internet_connection");

                    }


                    // The counter is already incremented for the current attempt. Attempt 1 fails
                    // and retries at once; attempt 2 waits 1500 ms, attempt 3 waits 2250 ms, and
                    // attempt 4 makes the counter 4. If that one also fails, the empty object
                    // becomes an OapiNetworkError.
                    if (retry && mRequestCounter <= 3) {

                        if (mRequestCounter > 1) {
                            sleep(750 * mRequestCounter);
                        }
                        send(mCallback);
                    } else {
                        processResponse(mCallback, new JsonObject());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    boolean isGetConfig = method.equals("meeting.getConfig");

                    // Logging and statistics methods are left out of the timing log.
                    if (!method.equals("meeting.log") && !method.equals("statistic.push") && !method.equals("statistic.authorize"))
                        RequestLogger.getInstance().addLog(method + ":" + (Calendar.getInstance().getTimeInMillis() - startRequestTimer));

                    if (response != null) {
                        // The body is read once here. Anything that is not a JSON object becomes
                        // an empty object, which processResponse later treats as a network error.
                        JsonObject jsonResponse = parseJsonResponse(response);
                        // Non-2xx config replies are reported to the config error callback and to
                        // metrics as status_code_<n>, then are still processed below.
                        if (!response.isSuccessful() && isGetConfig) {

                            String errorCode = String.format(Locale.getDefault(), "%s_%d", "status_code", response.code());
                            if (mGetConfigErrorCallback != null) {
                                mGetConfigErrorCallback.onRequestError(errorCode);
                            }
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "WAITING_GET_CONFIG", errorCode);

                        }


                        // Rate-limit errors take the failure path, so they are retried with the
                        // same back-off and counter.
                        if (jsonResponse.has("error") && jsonResponse.get("error").isJsonObject() && jsonResponse.getAsJsonObject("error").get("code").getAsInt() == CODE_TOO_MANY_REQUESTS) {
                            onFailure(call, new IOException("too many requests"));
                        } else if (isGetConfig && response.code() == 404) {

                            // A 404 on the config call skips processResponse and reports
                            // OapiError(404) on the main thread. mCallback is copied to a local
                            // first, so the posted lambda keeps the callback even if it is reset
                            // later.
                            final OapiCallback callback = mCallback;
                            if (callback != null) {
                                new Handler(CoreApp.getAppContext().getMainLooper()).post(() -> callback.onError(new OapiError(404, "Not found")));
                            }

                        } else {

                            processResponse(mCallback, jsonResponse);

                        }
                    } else {
                        // Without a response only the config call reports anything; the request
                        // callback is not invoked on this path.
                        if (isGetConfig) {
                            if (mGetConfigErrorCallback != null) {
                                mGetConfigErrorCallback.onRequestError("response_null");
                            }
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "WAITING_GET_CONFIG", "response_null");

                        }
                    }
                }
            });
        }
        return call;
    }

    public void resetCallback() {
        mCallback = null;
    }

    /**
     * Turns off retries for this instance and returns this for chaining.
     */
    public OapiRequest setNoRetry() {
        retry = false;
        return this;
    }

    public OapiRequest dontRestoreTokenWithWebView() {
        dontRestoreTokenWithWebView = true;
        return this;
    }

    /**
     * Sends without a callback, so results and errors are dropped, though session restore and
     * analytics still run.
     */
    public Call send() {
        return send(null);
    }

    /**
     * Runs on the HTTP callback thread. It sorts the reply into failure or success, runs the side
     * effects there, and posts only the caller's callback to the main looper.
     */
    protected void processResponse(final OapiCallback callback, final JsonObject jsonResponse) {
        boolean isGetConfig = method.equals("meeting.getConfig");
        Handler handler = new Handler(CoreApp.getAppContext().getMainLooper());
        // A reply counts as a failure when it has an error, or when result is missing or JSON
        // null. An empty object, for example, fails here.
        if (jsonResponse.has("error") || !jsonResponse.has("result") || jsonResponse.get("result") == null || jsonResponse.get("result").isJsonNull()) {

            if (jsonResponse.has("error") && jsonResponse.get("error").isJsonObject()) {
                final int code = jsonResponse.getAsJsonObject("error").get("code").getAsInt();

                // Token errors hand the callback to session restore and return, so the caller
                // hears nothing until the re-sent request finishes or the restore gives up.
                if (code == CODE_INVALID_TOKEN || code == CODE_WRONG_TOKEN_TYPE || code == CODE_EXPIRED_TOKEN) {
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "TOKEN", "bad_token_" + code);

                    tryRestoreSession(callback);

                    return;
                } else if (code == CODE_ACCESS_DENIED || code == CODE_INVALID_USER_ID) {
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "TOKEN", "bad_token_" + code);

                    if (isGetConfig) {

                        String errorCode = String.format(Locale.getDefault(), "%s_%d", "error_code", code);
                        if (mGetConfigErrorCallback != null) {
                            mGetConfigErrorCallback.onRequestError(errorCode);
                        }
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "WAITING_GET_CONFIG", errorCode);

                    }

                    tryRestoreSession(callback);

                    return;
                }
            }

            // The remaining failures report a parsed OapiError when the reply has an error, and
            // otherwise OapiNetworkError (code -100), for example after retries run out and the
            // empty object arrives.
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(jsonResponse.has("error") ?
                                new OapiError(jsonResponse.get("error")) : new OapiNetworkError()
                        );
                        // Here result is absent or JSON null, so the logged text reads like
                        // meeting.getConfig:null.
                        if (!jsonResponse.has("error") && (method.equals("meeting.getConfig") || method.equals("user.getMyInfo"))) {
                            String result = String.format(Locale.getDefault(), "%s:%s", method, jsonResponse.get("result"));
                            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WELCOME", result);

                        }
                    }
                });
            }

        } else {
            // token_refresh must be a JSON boolean; true asks FcmManager to renew the token.
            if (jsonResponse.has("token_refresh")) {
                boolean tokenRefresh = jsonResponse.get("token_refresh").getAsBoolean();
                renewFCMToken(tokenRefresh);
            }

            // Backend event lists arrive inside the result object. They are dispatched on this
            // thread before the success callback is posted.
            if (jsonResponse.has("result") && jsonResponse.get("result").isJsonObject() && jsonResponse.get("result").getAsJsonObject().has("backendEvents")) {
                sendFirebaseEvents(jsonResponse.get("result").getAsJsonObject());
            }
            if (jsonResponse.has("result") && jsonResponse.get("result").isJsonObject() && jsonResponse.get("result").getAsJsonObject().has("backendEventsFirebase")) {
                sendFirebaseEventsDetail(jsonResponse.get("result").getAsJsonObject().get("backendEventsFirebase"));
            }

            if (jsonResponse.has("result") && jsonResponse.get("result").isJsonObject() && jsonResponse.get("result").getAsJsonObject().has("backendEventsBi")) {
                sendBiEvents(jsonResponse.get("result").getAsJsonObject());
            }
            if (jsonResponse.has("result") && jsonResponse.get("result").isJsonObject() && jsonResponse.get("result").getAsJsonObject().has("backendEventsFacebook")) {
                sendFacebookEvents(jsonResponse.get("result").getAsJsonObject());
            }


            // The success value is the result element only, not the whole reply.
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(jsonResponse.get("result"));
                    }
                });
            }
        }
    }

    /**
     * Expects an array of event names; each name is logged as one Facebook app event. Any failure,
     * including a missing or non-string array, is swallowed so that the response path goes on.
     */
    private void sendFacebookEvents(JsonObject jsonObject) {
        try {
            JsonElement array = jsonObject.get("backendEventsFacebook");
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> resultArray = new Gson().fromJson(array, listType);
            for (String data : resultArray) {
                AppEventsLogger logger = AppEventsLogger.newLogger(CoreApp.getAppContext());

                logger.logEvent(data);

            }
        } catch (Throwable e) {

        }
    }

    /**
     * Expects an array of event names for PNDTracker. Any exception while converting or logging is
     * swallowed.
     */
    private void sendBiEvents(JsonObject jsonObject) {
        try {

            JsonElement array = jsonObject.get("backendEventsBi");
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> resultArray = new Gson().fromJson(array, listType);
            for (String data : resultArray) {

                // Known attribution names also trigger their own tracker call, and every name,
                // known or not, is then logged as a plain event.
                switch (data) {
                    case "logAttributionTrial":
                        PNDTracker.getInstance().logAttributionTrial();
                        break;
                    case "logAttributionAds5":
                        PNDTracker.getInstance().logAttributionAds5();
                        break;
                    case "logAttributionAds10":
                        PNDTracker.getInstance().logAttributionAds10();
                        break;
                    case "logAttributionAds40":
                        PNDTracker.getInstance().logAttributionAds40();
                        break;
                    case "logAttributionAds80":
                        PNDTracker.getInstance().logAttributionAds80();
                        break;
                    case "logAttributionAds120":
                        PNDTracker.getInstance().logAttributionAds120();
                        break;
                    case "logAttributionAds150":
                        PNDTracker.getInstance().logAttributionAds150();
                        break;
                }
                PNDTracker.getInstance().logEvent(data);

            }

        } catch (Exception e) {

        }
    }


    /**
     * Any read or parse problem, including a body that is a JSON array or primitive (the cast
     * fails), yields an empty JsonObject instead of an exception.
     */
    private JsonObject parseJsonResponse(Response response) {

        JsonObject feed;
        try {
            feed = (JsonObject) JsonParser.parseString(response != null ? response.body().string() : "");
        } catch (Exception e) {
            feed = new JsonObject();
        }
        return feed;
    }

    private void renewFCMToken(boolean tokenRefresh) {
        if (!tokenRefresh) return;
        FcmManager.getInstance().renewToken();
    }


    /**
     * Every non-file value goes both into the form and into parametersSign, so the signature
     * covers exactly the text fields sent. Field order in the form follows HashMap iteration, but
     * the signature sorts its keys, so that order does not matter.
     */
    private Request prepareRequest() {

        HashMap<String, Object> parametersSign = new HashMap<>();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("v", Integer.toString(version))
                .addFormDataPart("vendor", VENDOR_ANDROID);

        parametersSign.put("v", Integer.toString(version));
        parametersSign.put("vendor", VENDOR_ANDROID);



        // eRf is sent once: it is cleared from the session after it is added, so only the next
        // built request carries it.
        if (OapiSession.getInstance().eRf != null) {
            multipartBuilder.addFormDataPart("eRf", OapiSession.getInstance().eRf);
            parametersSign.put("eRf", OapiSession.getInstance().eRf);
            OapiSession.getInstance().eRf = null;
        }
        // No access_token field is sent while the session holds no token.
        if (OapiSession.getInstance().getToken() != null) {
            multipartBuilder.addFormDataPart("access_token", OapiSession.getInstance().getToken());
            parametersSign.put("access_token", OapiSession.getInstance().getToken());
        }

        Locale locale = BaseUtils.getLocale();

        // The locale is sent as language-country, for example en-US.
        multipartBuilder.addFormDataPart("locale", String.format("%s-%s", locale.getLanguage(), locale.getCountry()));
        parametersSign.put("locale", String.format("%s-%s", locale.getLanguage(), locale.getCountry()));


        // A caller key equal to a built-in field name adds a second form part, while the signature
        // map keeps only the caller's value.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {

            if (entry.getValue() != null) {
                if (entry.getValue() instanceof File) {

                    File f = (File) entry.getValue();

                    // The extension comes from the file URI and MimeTypeMap maps it to a type; for
                    // example photo.png gives image/png, while a name with no known extension
                    // falls back to image/jpeg.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(f.toURI().toString());
                    String mimeType;
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        // unknown or missing extension: fall back to the default type
                        if (mimeType == null) {
                            mimeType = DEFAULT_MIME_TYPE;
                        }
                    } else {
                        mimeType = DEFAULT_MIME_TYPE;
                    }

                    // file parts are not part of the request signature
                    multipartBuilder.addFormDataPart(entry.getKey(), f.getName(),
                            RequestBody.create(MediaType.parse(mimeType), f));
                } else {
                    multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue().toString());
                    parametersSign.put(entry.getKey(), entry.getValue().toString());
                }

            }
        }

        multipartBuilder.addFormDataPart("build", String.valueOf(BuildConfig.VERSION_CODE));
        parametersSign.put("build", String.valueOf(BuildConfig.VERSION_CODE));

        long serverTime = SharedPrefs.getInstance().getLong(SharedPrefs.KEY_SERVER_TS);
        long clientTime = SharedPrefs.getInstance().getLong(SharedPrefs.KEY_CLIENT_TS);
        // server time (seconds) shifted by the time elapsed on the client since it was stored
        long currentTime = (System.currentTimeMillis() - clientTime) + (serverTime * 1000);

        // User id from preferences, or "0" when none is stored.
        String currentUserId = SharedPrefs.getInstance().get(SharedPrefs.KEY_USER_ID_PREF, "0");

        // With serverTime 1000 s, clientTime 500000 ms and now 503000 ms, currentTime is 3000 +
        // 1000000 = 1003000 ms, sent as 1003 seconds.
        multipartBuilder.addFormDataPart("__request_timestamp", String.valueOf(currentTime / 1000));
        multipartBuilder.addFormDataPart("__request_userid", currentUserId);

        parametersSign.put("__request_timestamp", String.valueOf(currentTime / 1000));
        parametersSign.put("__request_userid", currentUserId);

        RequestBody requestBody = multipartBuilder.build();

        Request.Builder builder = new Request.Builder()
                .url(getOapiUrl() + method)
                .post(requestBody);


        // The signature header covers the method name and every non-file field.
        builder.addHeader("sm-secret-sign", getEncodedSecret(parametersSign));
        return builder.build();

    }

    /**
     * Builds sorted JSON such as
     * {"params":{"__request_timestamp":"1003",...,"v":"1","vendor":"2"},"uri":"user.get"}, in
     * which all values are strings, and passes it to CoreApp's signer. TreeMap ordering puts keys
     * starting with an underscore before lowercase ones.
     */
    private String getEncodedSecret(HashMap<String, Object> parametersSign) {

        TreeMap<String, Object> clientSecret = new TreeMap<>();
        clientSecret.put("uri", method);
        clientSecret.put("params", new TreeMap<>(parametersSign));

        // Gson escapes characters such as < > & = ' by default, so without this the signed text
        // would differ from the plain values.
        Gson gson = new Gson().newBuilder().disableHtmlEscaping().create();

        return CoreApp.getPndSign().getToken(gson.toJson(clientSecret));
    }


    /**
     * Allows two restore attempts per instance; a third token error posts CODE_CANT_AUTHORIZE_USER
     * to the callback on the main thread instead.
     */
    private void tryRestoreSession(final OapiCallback callback) {
        if (mRestoreTokenCounter >= 2) {
            if (callback != null) {
                new Handler(CoreApp.getAppContext().getMainLooper())
                        .post(() -> callback.onError(new OapiError(CODE_CANT_AUTHORIZE_USER, "Restore session limit")));
            }
            return;

        }

        tryRestoreSessionWithSecret(callback);
        mRestoreTokenCounter++;
    }

    /**
     * Clears the token and opens the OAuth page in WebViewActivity. It uses the stored rl
     * credentials with type 9 when both are present, and the autologin page with device params
     * otherwise.
     */
    private void tryRestoreSessionWithWebView() {
        OapiSession.getInstance().clearToken();

        String rlUserId = SharedPrefs.getInstance().getRlUser();
        String rlPassword = SharedPrefs.getInstance().getRlPassword();

        Intent openAuth = new Intent(CoreApp.getAppContext(), WebViewActivity.class);
        // Required because the activity is started from the application context rather than from
        // an Activity.
        openAuth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url;
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "TOKEN", "try_restore");

        if (rlUserId != null && rlPassword != null) {
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "TOKEN", "try_restore_with_rl");
            url = "/external/?client_id=" + CoreApp.getAppId() +
                    "&response_type=token&v=2" +
                    "&type=9" +
                    "&session[rl_user_id]=" + rlUserId +
                    "&session[rl_password]=" + rlPassword;
        } else {
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "TOKEN", "try_restore_without_rl");
            url = "/login/?client_id=" + CoreApp.getAppId() +
                    "&response_type=token&v=4&tryAutologin=1&vendor=" + VENDOR_ANDROID + CoreApp.deviceParams();
        }

        String oAuthUrl = getOauthUrl() + url;

        openAuth.putExtra(WebViewActivity.EXTRA_OAUTH_URL, oAuthUrl);

        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(CoreApp.getAppContext(), openAuth);


    }

    private void openAuth(){
    }

    /**
     * Sends auth.authorize with type 4, the current token, the stored refresh secret and the track
     * id. On success it replaces the session token and re-sends this request with the original
     * callback.
     */
    private void tryRestoreSessionWithSecret(final OapiCallback callback) {
        Parameters parameters = new Parameters();
        parameters.put("app_id", CoreApp.getAppId());
        parameters.put("type", 4);
        parameters.put("adv_id", BaseApp.getGoogleAid());

        parameters.put("access_token", OapiSession.getInstance().getToken());
        parameters.put("refresh_secret", SharedPrefs.getInstance().getLong(SharedPrefs.KEY_REFRESH_SECRET));
        parameters.put("track_id", SharedPrefs.getPersistInstance().get(SharedPrefs.KEY_TRACK_ID));


        OapiRequest oapiRequest = new OapiRequest("auth.authorize", parameters);

        oapiRequest.send(new OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject response) {

                String status = response.get("status").getAsString();
                // Any status other than OK becomes a CODE_CANT_AUTHORIZE_USER error for the
                // original caller.
                if (!status.equals("OK")) {
                    onError(new OapiError(CODE_CANT_AUTHORIZE_USER, "Restore session failed"));
                    return;
                }


                String token = response.get("token").getAsString();
                long refreshSecret = response.get("refresh_secret").getAsLong();

                // Both values are stored before the re-send because prepareRequest reads the token
                // from OapiSession when it builds the request again.
                OapiSession.getInstance().setToken(token);

                SharedPrefs.getInstance().set(SharedPrefs.KEY_REFRESH_SECRET, refreshSecret);

                // Calls this outer request's send, which counts toward its mRequestCounter.
                send(callback);
            }

            @Override
            public void onError(OapiError error) {
                //auth with secret failure
                if (callback != null) {
                    // Failures of the auth call reach the original callback unchanged; the error
                    // may be null when the reply's result was not a JSON object.
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Blocks the calling thread, which for retries is the HTTP client's callback thread. An
     * interrupt ends the wait early and is only printed.
     */
    private void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Error value passed to callbacks: the server's code and message, or a client-side code such
     * as 404, 200 or -100.
     */
    public static class OapiError {
        public static final int CODE_NETWORK_UNAVAILABLE = -100;


        private int code;
        private String message;

        public OapiError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * A JSON object supplies code and message, defaulting to 0 and an empty string. A
         * primitive gives code 0 with its text as the message, and any other element leaves the
         * message null.
         */
        public OapiError(JsonElement json) {
            if (json.isJsonObject()) {
                parseJson(json.getAsJsonObject());
            } else if (json.isJsonPrimitive()) {
                parseJson(json.getAsJsonPrimitive());
            }
        }

        private void parseJson(JsonPrimitive json) {
            code = 0;
            message = json.isString() ? json.getAsString() : "";
        }

        private void parseJson(JsonObject json) {
            code = json.has("code") ? json.getAsJsonPrimitive("code").getAsInt() : 0;
            message = json.has("message") ? json.getAsJsonPrimitive("message").getAsString() : "";
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * True only for OapiNetworkError instances, not for other errors that carry code -100.
         */
        public boolean isNetworkError() {
            return this instanceof OapiNetworkError;
        }

        @Override
        public String toString() {
            return "OapiError{" +
                    "code=" + code +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Reported when the reply had neither a usable result nor an error, including when retries are
     * exhausted.
     */
    public static class OapiNetworkError extends OapiError {
        public OapiNetworkError() {
            super(CODE_NETWORK_UNAVAILABLE, "Network is unavailable");
        }
    }

    /**
     * processResponse posts both methods to the main looper; the restore path calls onError from
     * within such a posted callback.
     */
    public interface OapiCallback {
        void onSuccess(JsonElement response);
        void onError(OapiError error);
    }

    /**
     * Delivers the result only if it is a JSON primitive; any other shape calls onError(null), so
     * error handlers must accept null.
     */
    public abstract static class OapiCallbackPrimitive implements OapiCallback {
        @Override
        public final void onSuccess(JsonElement response) {
            if (response.isJsonPrimitive()) {
                onSuccess(response.getAsJsonPrimitive());
            } else {
                onError(null);
            }
        }

        public abstract void onSuccess(JsonPrimitive response);
    }

    /**
     * Same type check for arrays; a non-array result calls onError(null).
     */
    public abstract static class OapiCallbackArray implements OapiCallback {
        @Override
        public final void onSuccess(JsonElement response) {
            if (response.isJsonArray()) {
                onSuccess(response.getAsJsonArray());
            } else {
                onError(null);
            }
        }

        public abstract void onSuccess(JsonArray response);
    }

    /**
     * Same type check for objects; a non-object result calls onError(null).
     */
    public abstract static class OapiCallbackObject implements OapiCallback {
        @Override
        public final void onSuccess(JsonElement response) {
            if (response.isJsonObject()) {
                onSuccess(response.getAsJsonObject());
            } else {
                onError(null);
            }
        }

        public abstract void onSuccess(JsonObject response);
    }

    /**
     * Each name in backendEvents is logged as a Firebase event with no parameters; any exception
     * is swallowed.
     */
    private void sendFirebaseEvents(JsonObject jsonObject) {
        try {
            JsonElement array = jsonObject.get("backendEvents");
            Type listType = new TypeToken<ArrayList<String>>() {}.getType();
            ArrayList<String> resultArray = new Gson().fromJson(array, listType);
            for (String data : resultArray) {
                FirebaseAnalytics.getInstance(CoreApp.getAppContext()).logEvent(data, null);
            }
        } catch (Exception e) {

        }
    }
    /**
     * Each element is converted to BackendFirebaseEvents and sends itself. No exception is caught
     * here, so bad data propagates out of processResponse before the success callback is posted.
     */
    private void sendFirebaseEventsDetail(JsonElement object) {
        Type listType = new TypeToken<ArrayList<BackendFirebaseEvents>>(){}.getType();
        List<BackendFirebaseEvents> list = new Gson().fromJson(object, listType);
        for(int i =0; i < list.size(); i++) {
            list.get(i).sendFirebaseEvent();
        }
    }

    /**
     * Writes a debug log line, then starts the activity from the given context; a null intent is
     * ignored.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
