/*
 * Exercises OapiRequest against the backend: which requests go out before the app's config exists,
 * signing, session restore with the stored refresh secret, retries while offline, odd answer
 * bodies and analytics side effects of the config. Every request goes through send, which stores
 * the callback's result in a one-slot array. If the callback ran off the main looper, send stores
 * OFF_MAIN instead, so each check of a value also checks the thread. Tests poll with waitFor and
 * compare request counts taken before and after each step, because the backend's request log keeps
 * entries from earlier steps and tests.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.galbeto.backend.BackendRequest;
import com.galbeto.backend.BackendServer;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.List;

import cloud.itpub.api.PNDTracker;

/** Job 3: the OAPI client (signing, config gate, retries, session restore, answer side effects). */
public class OapiClientTest extends AppTestCase {

    /**
     * Sends a request as the app's classes do; [0] gets the answer: a JsonElement or the error code,
     * or OFF_MAIN when it came on another thread than the main one.
     */
    private static Object[] send(String method, OapiRequest.Parameters parameters, boolean retry) {
        // The array lets the anonymous callback hand back its result. It stays null until a
        // callback runs, which is the condition waitFor polls.
        Object[] answer = new Object[1];
        OapiRequest request = new OapiRequest(method, parameters);
        // With setNoRetry a network failure reaches onError at once;
        // networkFailuresAreRetriedUntilTheBackendAnswers relies on this for its first request.
        if (!retry) request.setNoRetry();
        request.send(new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement response) {
                answer[0] = Looper.myLooper() == Looper.getMainLooper() ? response : OFF_MAIN;
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                answer[0] = Looper.myLooper() == Looper.getMainLooper() ? (Object) error.getCode() : OFF_MAIN;
            }
        });
        return answer;
    }

    /**
     * A String can equal neither a JsonElement nor an Integer code, so a callback off the main
     * thread fails every value assertion.
     */
    private static final String OFF_MAIN = "answered off the main thread";

    private static OapiRequest.Parameters pushToken(String token) {
        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("token", token);
        return parameters;
    }

    @Test
    public void onlyConfigAndAuthorizeGoOutBeforeTheConfigAndSignedRequestsAreAccepted() {
        // Before startApp no config has loaded. After 300 ms the push request must still be
        // unanswered and unsent, while exactly one auth.authorize went out.
        int pushes = backend.getRequests("user.setPushToken").size();
        int authorizes = backend.getRequests("auth.authorize").size();
        Object[] held = send("user.setPushToken", pushToken("held"), true);
        Object[] authorize = send("auth.authorize", new OapiRequest.Parameters(), true);
        waitFor("auth.authorize", () -> authorize[0] != null);
        settle(300);
        assertNull(held[0]);
        assertEquals(pushes, backend.getRequests("user.setPushToken").size());
        assertEquals(authorizes + 1, backend.getRequests("auth.authorize").size());

        // After startApp and a session token from the backend, requests go out signed, and a
        // status of true shows the signature was accepted.
        startApp();
        SharedPrefs.getInstance().setToken(backend.issueSession().token);
        // The backend stand-in answers code 8 to a wrong sm-secret-sign; every field is signed,
        // also those Gson would HTML-escape and non-ASCII ones.
        Object[] sent = send("user.setPushToken", pushToken("<a href='x'>&é€</a>"), true);
        waitFor("user.setPushToken", () -> sent[0] != null);
        assertTrue(((JsonElement) sent[0]).getAsJsonObject().get("status").getAsBoolean());
        assertTrue(backend.getPushTokens().contains("<a href='x'>&é€</a>"));
    }

    @Test
    public void badTokenIsRestoredWithTheRefreshSecretAtMostTwicePerRequest() {
        WebViewActivity activity = startApp();
        BackendServer.Session login = backend.issueSession();
        int authorizes = backend.getRequests("auth.authorize").size();
        int pushTokens = backend.getPushTokens().size();
        // save_secret stores the session's refresh secret, and save_token stores a token the
        // backend does not know. The app's push token upload then has to restore the session
        // before it succeeds.
        page(activity, "save_secret", "{\"secret\":" + login.refreshSecret + "}", 1);
        // A token the backend does not know: user.setPushToken answers code 4.
        page(activity, "save_token", "{\"token\":\"stale\"}", 2);
        waitFor("push token sent after restore", () -> backend.getPushTokens().size() == pushTokens + 1);
        List<BackendRequest> restores = backend.getRequests("auth.authorize");
        // Exactly one restore must happen, carrying the saved refresh secret. Afterwards the
        // stored token and refresh secret both change, and the resent push carries the new token.
        assertEquals(authorizes + 1, restores.size());
        assertEquals(String.valueOf(login.refreshSecret), restores.get(authorizes).field("refresh_secret"));
        assertEquals("4", restores.get(authorizes).field("type"));
        String token = SharedPrefs.getInstance().get(SharedPrefs.KEY_TOKEN);
        assertNotEquals("stale", token);
        List<BackendRequest> pushes = backend.getRequests("user.setPushToken");
        assertEquals(token, pushes.get(pushes.size() - 1).field("access_token"));
        assertNotEquals(login.refreshSecret, SharedPrefs.getInstance().getLong("refresh_secret"));

        // Code 103 restores too, then the request is resent.
        backend.failNext("user.setPushToken", 103);
        Object[] second = send("user.setPushToken", pushToken("second"), true);
        waitFor("resent", () -> second[0] != null);
        assertTrue(second[0] instanceof JsonElement);
        assertTrue(backend.getPushTokens().contains("second"));
        // Each expiry costs one restore, so authorize counts grow to +2 here and +3 after the next
        // step.
        assertEquals(authorizes + 2, backend.getRequests("auth.authorize").size());

        // A third expiry in the run is restored all the same.
        backend.failNext("user.setPushToken", 7);
        Object[] third = send("user.setPushToken", pushToken("third"), true);
        waitFor("resent", () -> third[0] != null);
        assertTrue(third[0] instanceof JsonElement);
        assertEquals(authorizes + 3, backend.getRequests("auth.authorize").size());

        // One request whose token is refused after each of its two restores gets code 200.
        for (int i = 0; i < 3; i++) backend.failNext("user.setPushToken", 7);
        Object[] fourth = send("user.setPushToken", pushToken("fourth"), true);
        waitFor("code 200", () -> fourth[0] != null);
        assertEquals(OapiRequest.CODE_CANT_AUTHORIZE_USER, fourth[0]);
        assertEquals(authorizes + 5, backend.getRequests("auth.authorize").size());
    }

    @Test
    public void refusedOrFailedRestoreEndsTheRequest() {
        startApp();
        SharedPrefs.getInstance().setToken("stale");
        // The test expects refresh secret 1 to be refused, so the restore fails and the request
        // gets CODE_CANT_AUTHORIZE_USER.
        SharedPrefs.getInstance().set("refresh_secret", 1L);
        Object[] refused = send("user.setPushToken", pushToken("refused"), true);
        waitFor("code 200", () -> refused[0] != null);
        assertEquals(OapiRequest.CODE_CANT_AUTHORIZE_USER, refused[0]);

        // Sent without a callback, a request whose restore fails ends quietly.
        int authorizes = backend.getRequests("auth.authorize").size();
        backend.failNext("auth.authorize", OapiRequest.CODE_INVALID_REQUEST);
        new OapiRequest("user.setPushToken", pushToken("quiet")).send();
        waitFor("restore", () -> backend.getRequests("auth.authorize").size() > authorizes);
        // The settle lets the failed restore of the callback-less request run to its end inside
        // this test.
        settle(500);
    }

    @Test
    public void oddAnswersReachTheCallbackOnTheMainThread() {
        startApp();
        backend.answerNext("user.getMyInfo", 200, "{\"error\":\"maintenance\"}");
        Object[] plain = send("user.getMyInfo", new OapiRequest.Parameters(), true);
        waitFor("error given as a string", () -> plain[0] != null);
        // An "error" given as a string instead of an object gives code 0.
        assertEquals(0, plain[0]);

        backend.answerNext("user.getMyInfo", 200, "{\"result\":null}");
        Object[] empty = send("user.getMyInfo", new OapiRequest.Parameters(), true);
        waitFor("null result", () -> empty[0] != null);
        // A null result is reported as CODE_NETWORK_UNAVAILABLE, the same code as a lost
        // connection.
        assertEquals(OapiRequest.OapiError.CODE_NETWORK_UNAVAILABLE, empty[0]);

        backend.answerNext("meeting.getConfig", 404, "");
        Object[] missing = send("meeting.getConfig", new OapiRequest.Parameters(), true);
        waitFor("not found", () -> missing[0] != null);
        // A 404 with an empty body reports the HTTP status itself as the code.
        assertEquals(404, missing[0]);
    }

    @Test
    public void networkFailuresAreRetriedUntilTheBackendAnswers() {
        startApp();
        SharedPrefs.getInstance().setToken(backend.issueSession().token);
        int pushes = backend.getRequests("user.setPushToken").size();
        backend.setOffline(true);
        // finally turns the backend back online even if an assertion fails, so later tests do not
        // run offline.
        try {
            Object[] once = send("user.setPushToken", pushToken("once"), false);
            waitFor("network error", () -> once[0] != null);
            assertEquals(OapiRequest.OapiError.CODE_NETWORK_UNAVAILABLE, once[0]);

            Object[] retried = send("user.setPushToken", pushToken("retried"), true);
            // The count is taken right after send, so waiting for it to grow proves that at least
            // one attempt failed before the backend came back.
            int failed = backend.getRequests("user.setPushToken").size();
            waitFor("a failed attempt", () -> backend.getRequests("user.setPushToken").size() > failed);
            backend.setOffline(false);
            waitFor("answer", () -> retried[0] != null);
            assertTrue(retried[0] instanceof JsonElement);
            // The last push token recorded is "retried", so the failed no-retry request was never
            // delivered later.
            assertEquals(List.of("retried"), backend.getPushTokens().subList(backend.getPushTokens().size() - 1, backend.getPushTokens().size()));
            // At least three requests: the no-retry one, one or more failed attempts, and the
            // delivered one.
            assertTrue(backend.getRequests("user.setPushToken").size() - pushes >= 3);
        } finally {
            backend.setOffline(false);
        }
    }

    @Test
    public void tokenRefreshRenewsThePushTokenAndBackendEventsReachAnalytics() {
        // The config must be in place before startApp. finally empties all four keys so later app
        // starts log none of these events.
        backend.setConfig("backendEvents", JsonParser.parseString("[\"fb_signup\"]"));
        backend.setConfig("backendEventsFirebase", JsonParser.parseString(
                "[{\"name\":\"purchase\",\"params\":{\"currency\":\"USD\",\"value\":9.99}}]"));
        backend.setConfig("backendEventsBi", JsonParser.parseString("[\"logAttributionTrial\",\"bi_custom\"]"));
        backend.setConfig("backendEventsFacebook", JsonParser.parseString("[\"fb_mobile_purchase\"]"));
        // Analytics logs keep entries from earlier tests, so only the part after these sizes is
        // checked.
        int firebase = FirebaseAnalytics.getLoggedEvents().size();
        int facebook = AppEventsLogger.getLoggedEvents().size();
        WebViewActivity activity;
        try {
            activity = startApp();
        } finally {
            for (String key : new String[]{"backendEvents", "backendEventsFirebase", "backendEventsBi", "backendEventsFacebook"}) {
                backend.setConfig(key, JsonParser.parseString("[]"));
            }
        }
        List<FirebaseAnalytics.Event> logged = FirebaseAnalytics.getLoggedEvents().subList(firebase, FirebaseAnalytics.getLoggedEvents().size());
        // Names under backendEvents go to Firebase with no params, and backendEventsFirebase
        // entries carry their params.
        assertTrue(logged.toString(), logged.stream().anyMatch(e -> e.name.equals("fb_signup") && e.params == null));
        FirebaseAnalytics.Event purchase = logged.stream().filter(e -> e.name.equals("purchase")).findFirst().get();
        assertEquals("USD", purchase.params.getString("currency"));
        assertEquals(9.99, purchase.params.getDouble("value"), 0.001);
        assertEquals(List.of("fb_mobile_purchase"), AppEventsLogger.getLoggedEvents().subList(facebook, AppEventsLogger.getLoggedEvents().size()));
        List<PNDTracker.Entry> bi = PNDTracker.getInstance().getLoggedEvents();
        assertTrue(bi.toString(), bi.stream().anyMatch(e -> e.name.equals("logAttributionTrial")));
        // bi_custom must be logged exactly once, so one config entry gives one event.
        assertEquals(bi.toString(), 1, bi.stream().filter(e -> e.args.contains("bi_custom")).count());

        BackendServer.Session login = backend.issueSession();
        page(activity, "save_token", "{\"token\":\"" + login.token + "\"}", 1);
        waitFor("push token", () -> SharedPrefs.getInstance().getBoolean(SharedPrefs.SENT_TOKEN_TO_SERVER));
        String first = SharedPrefs.getInstance().getRegistrationId();
        int pushTokens = backend.getPushTokens().size();
        // The test expects the answer to the next auth.authorize to make the app upload one more
        // push token, different from the one registered first.
        backend.refreshPushTokenNext();
        Object[] answer = send("auth.authorize", new OapiRequest.Parameters(), true);
        waitFor("renewed push token", () -> backend.getPushTokens().size() == pushTokens + 1);
        assertTrue(answer[0] instanceof JsonElement);
        assertNotEquals(first, backend.getPushTokens().get(pushTokens));
    }
}
