/*
 * Exercises the page's session bridge calls through page() and checks the state each leaves in
 * OapiSession, SharedPrefs, cookies, trackers, ad places and the backend. It also checks the
 * JavaScript answer each call receives, read back with scripted(). Every call carries an id that
 * comes back as the first argument of window.webviewBridgeJs.callback, and an empty second
 * argument is the answer for calls with no data and for failures.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import com.galbeto.backend.BackendServer;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.place.IMediationPlaceable;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.oapi.OapiSession;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cloud.itpub.api.PNDSign;
import cloud.itpub.api.PNDTracker;

/** Job 6: the page's session methods. */
public class SessionBridgeTest extends AppTestCase {

    /**
     * The token is read from OapiSession, so the tests see what the app's own requests would use.
     */
    private static String token() {
        return OapiSession.getInstance().getToken();
    }

    private static long secret() {
        return SharedPrefs.getInstance().getLong("refresh_secret");
    }

    @Test
    public void tokenAndSecretAreSavedAndRefreshed() {
        WebViewActivity activity = startApp();
        BackendServer.Session session = backend.issueSession();
        page(activity, "save_token", "{\"token\":\"" + session.token + "\"}", 1);
        assertEquals(session.token, token());
        // save_token answers at once with the empty callback.
        assertTrue(scripted("window.webviewBridgeJs.callback(1, );"));

        page(activity, "save_secret", "{\"secret\":" + session.refreshSecret + "}", 2);
        assertEquals(session.refreshSecret, secret());
        assertTrue(scripted("window.webviewBridgeJs.callback(2, );"));

        // refresh_token is asynchronous; its answer carries the new token and secret, the same
        // ones now stored.
        page(activity, "refresh_token", "{}", 3);
        waitFor("refreshed session", () -> scripted("callback(3, {"));
        assertNotEquals(session.token, token());
        assertTrue(scripted("window.webviewBridgeJs.callback(3, {'token':'" + token() + "','secret':" + secret() + "});"));

        // The used secret is spent: the backend answers not OK, the page gets an empty callback.
        String refreshed = token();
        page(activity, "save_secret", "{\"secret\":" + session.refreshSecret + "}", 4);
        page(activity, "refresh_token", "{}", 5);
        waitFor("empty callback", () -> scripted("window.webviewBridgeJs.callback(5, );"));
        assertEquals(refreshed, token());

        // A failed refresh request gets the empty callback too.
        backend.failNext("auth.authorize", OapiRequest.CODE_INVALID_REQUEST);
        page(activity, "refresh_token", "{}", 6);
        waitFor("empty callback after an error", () -> scripted("window.webviewBridgeJs.callback(6, );"));
        assertEquals(refreshed, token());
    }

    @Test
    public void saveUidStartsSessionFetchesConfigAndChecksConsent() {
        // Enables the advert config so save_uid triggers the consent check; it is switched back
        // off in finally because other tests read the same backend config.
        backend.setConfig("advert", WebViewScreenTest.advert(true));
        try {
            WebViewScreenTest.waitForMetrics();
            WebViewActivity activity = startApp();
            // Before any uid is saved, the tracker session is held back in SharedPrefs.
            waitFor("tracker session kept", () -> SharedPrefs.getInstance().getBoolean("session_data_saved"));
            int sessions = backend.getSessions().size();
            int configs = backend.getRequests("meeting.getConfig").size();
            int mark = YandexMetrica.getReportedEvents().size();
            // A logged-in token is set so save_uid runs the consent check.
            SharedPrefs.getInstance().setToken(backend.issueSession().token);

            // save_uid stores the uid in prefs, in PNDTracker and as the Yandex profile id. It
            // then sends the held session once and clears its flag, fetches the config, and
            // reaches a consent outcome.
            page(activity, "save_uid", "{\"uid\":\"42\"}", 6);
            assertEquals("42", SharedPrefs.getInstance().get("user_id"));
            assertEquals("42", PNDTracker.getInstance().getUserId());
            assertEquals(CoreApp.getUserIdString(), YandexMetrica.getUserProfileID());
            waitFor("session sent", () -> backend.getSessions().size() == sessions + 1
                    && !SharedPrefs.getInstance().getBoolean("session_data_saved"));
            waitFor("config fetched", () -> backend.getRequests("meeting.getConfig").size() == configs + 1);
            waitFor("consent outcome", () -> WebViewScreenTest.consentEvents(mark).contains("consent_obtained"));

            // Logged out, no consent check; the session info is not sent twice.
            SharedPrefs.getInstance().clearToken();
            page(activity, "save_uid", "{\"uid\":\"43\"}", 7);
            settle(500);
            // The consent events are still only those from the first call, in this order.
            assertEquals(List.of("consent_form_available", "consent_required", "consent_show", "consent_obtained"),
                    WebViewScreenTest.consentEvents(mark));
            assertEquals(sessions + 1, backend.getSessions().size());
            // The second uid does not replace the tracker's user id.
            assertEquals("42", PNDTracker.getInstance().getUserId());
        } finally {
            backend.setConfig("advert", WebViewScreenTest.advert(false));
        }
    }

    @Test
    public void changeBackendAndLogoutClearPlacesAndRestartSplash() {
        // The token is set before start, so it is in the session and in the web view's cookie.
        SharedPrefs.getInstance().setToken("token-6");
        WebViewActivity activity = startApp();
        // The place is fetched before change_backend so its identity can be compared afterwards.
        IMediationPlaceable place = AdMediationProvider.getInstance().getOrCreate("fullscreen_feed");
        // change_backend stores id 3 persistently, answers, restarts the splash with CLEAR_TOP and
        // NEW_TASK, and drops the mediation places while keeping the token.
        page(activity, "change_backend", "{\"backend_id\":3}", 8);
        assertEquals(3, SharedPrefs.getPersistInstance().getInt("internationalBackendId"));
        assertTrue(scripted("window.webviewBridgeJs.callback(8, );"));
        Intent splash = waitForStarted(activity, WelcomeActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                splash.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        // The old place is evaluated as the first argument before the assignment, so the new
        // instance becomes the baseline for the logout check below.
        assertNotSame(place, place = AdMediationProvider.getInstance().getOrCreate("fullscreen_feed"));
        assertEquals("token-6", token());

        String domain = "https://" + CoreApp.getDomain();
        assertTrue(CookieManager.getInstance().getCookie(domain).contains("token=token-6"));
        // logout clears the token, supportID and the domain's cookies, answers, drops the places
        // again, starts the splash and finishes the web view activity.
        page(activity, "logout", "{}", 9);
        assertNull(token());
        assertNull(SharedPrefs.getInstance().get("supportID"));
        assertNull(CookieManager.getInstance().getCookie(domain));
        assertTrue(scripted("window.webviewBridgeJs.callback(9, );"));
        assertNotSame(place, AdMediationProvider.getInstance().getOrCreate("fullscreen_feed"));
        waitForStarted(activity, WelcomeActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signAnswersWithTheRequestSignersSignature() {
        WebViewActivity activity = startApp();
        // The JSON includes an array and a "<" character, and the signature is computed over this
        // exact string.
        String json = "{\"uid\":\"42\",\"items\":[1,2],\"text\":\"a<b\"}";
        page(activity, "sign", json, 10);
        String key = RuntimeEnvironment.getApplication().getString(R.string.pnd_sign_key);
        // The expected value comes from PNDSign keyed with the app's pnd_sign_key, the same signer
        // the request path uses.
        String expected = new PNDSign(key).getToken(json);
        assertTrue(scripted("window.webviewBridgeJs.callback(10, {'sign': '" + expected + "'});"));
    }
}
