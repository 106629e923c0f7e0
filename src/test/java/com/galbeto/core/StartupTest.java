/*
 * Covers CoreApp's start-up and WelcomeActivity's meeting.getConfig round. It checks what the
 * application sets up before any screen and what a successful config leaves in preferences and
 * providers. It also checks how the splash handles failed requests, error code 200, a forced
 * backend id and the international host choice. Request counts are taken first and compared as
 * deltas, and every backend config change is undone in finally so later tests see the default
 * config.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.galbeto.core.application.CoreApp;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: CoreApp's start-up and the splash screen's config. */
public class StartupTest extends AppTestCase {

    @Test
    public void appStartRunsBaseAppOnCreate() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application class, so CoreApp's onCreate has already
        // run here.
        assertTrue(app instanceof CoreApp);
        assertEquals(app.getString(R.string.metrica_api_key), YandexMetrica.getConfig().apiKey);
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.notification_channel_id));
        // The notification channel is created at start with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The advertising id lookup fails under Robolectric and falls back to a stored UUID.
        waitFor("advertising id", () -> SharedPrefs.getPersistInstance().get("oapi_cookie_name") != null);
        // No tracker user yet: the session is kept for later.
        waitFor("tracker session", () -> SharedPrefs.getInstance().getBoolean("session_data_saved"));
        assertTrue(CoreApp.isPNDTrackerDeviceInfoInited());
    }

    @Test
    public void splashAppliesConfigTracksInstallAndOpensWebView() {
        // One successful start makes exactly one config request.
        int configs = backend.getRequests("meeting.getConfig").size();
        startApp();
        assertEquals(configs + 1, backend.getRequests("meeting.getConfig").size());
        SharedPrefs prefs = SharedPrefs.getInstance();
        // These values come from the local backend's config: assistID 7, the supportID string and
        // placement 101 for fullscreen_feed.
        assertEquals(7, prefs.getInt("assistID"));
        assertEquals("support-local", prefs.get("supportID"));
        assertEquals(Integer.valueOf(101), AdvertSettingsProvider.getInstance().getPlacementsMap().get("fullscreen_feed"));
        waitFor("install tracking", () -> SharedPrefs.getPersistInstance().get("trackId") != null);
        // Both locks are set once, so the install tracking and the query-based backend choice are
        // not repeated.
        assertTrue(SharedPrefs.getPersistInstance().isLock("installTrackLock"));
        assertTrue(SharedPrefs.getPersistInstance().isLock("international_set_from_query"));
    }

    @Test
    public void splashRetriesTwiceThenShowsErrorBlockAndRetryButtonStartsAgain() {
        // Three failures are queued: the first try and its two retries use them all, giving
        // configs + 3 before the error block shows.
        for (int i = 0; i < 3; i++) backend.failNext("meeting.getConfig", 1);
        int configs = backend.getRequests("meeting.getConfig").size();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        View error = welcome.get().findViewById(R.id.request_error);
        waitFor("error block", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(configs + 3, backend.getRequests("meeting.getConfig").size());

        // Retry hides the error block at once; the fourth request succeeds and the web view opens.
        welcome.get().findViewById(R.id.button_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        waitForStarted(welcome.get(), WebViewActivity.class);
        assertEquals(configs + 4, backend.getRequests("meeting.getConfig").size());
    }

    @Test
    public void errorCode200ClearsSessionAndStartsAgain() {
        SharedPrefs.getInstance().setToken("old-token");
        SharedPrefs.getInstance().set("refresh_secret", 42L);
        // Error code 200 clears the token and refresh secret, and the splash requests the config
        // again: two requests in all before the web view opens.
        backend.failNext("meeting.getConfig", 200);
        int configs = backend.getRequests("meeting.getConfig").size();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitForStarted(welcome.get(), WebViewActivity.class);
        assertNull(SharedPrefs.getInstance().getToken());
        assertEquals(0, SharedPrefs.getInstance().getLong("refresh_secret"));
        assertEquals(configs + 2, backend.getRequests("meeting.getConfig").size());
    }

    @Test
    public void forcedBackendIdReinitsOnceThenOpensWebView() {
        // A forced id of 2 is stored and makes the splash reinit once, giving a second config
        // request; JsonNull in finally removes the forced id.
        backend.setConfig("forceChangeInternationalBackendId", new JsonPrimitive(2));
        try {
            int configs = backend.getRequests("meeting.getConfig").size();
            startApp();
            assertEquals(2, SharedPrefs.getPersistInstance().getInt("internationalBackendId"));
            assertEquals(configs + 2, backend.getRequests("meeting.getConfig").size());
        } finally {
            backend.setConfig("forceChangeInternationalBackendId", JsonNull.INSTANCE);
        }
    }

    @Test
    public void internationalBackendIdChoosesTheOapiHost() {
        backend.setConfig("isInternational", new JsonPrimitive(true));
        backend.setConfig("internationalBackendId", new JsonPrimitive(2));
        try {
            WebViewActivity activity = startApp();
            WebView webView = activity.findViewById(R.id.webView_login);
            // International backend 2 selects the hosts on port 18445 for both the web page and
            // auth.authorize.
            assertEquals("https://localhost:18445/app/", shadowOf(webView).getLastLoadedUrl());
            int authorizes = backend.getRequests("auth.authorize").size();
            page(activity, "refresh_token", "{}", 1);
            waitFor("auth.authorize", () -> backend.getRequests("auth.authorize").size() > authorizes);
            assertEquals(18445, backend.getRequests("auth.authorize").get(authorizes).port);

            int configs = backend.getRequests("meeting.getConfig").size();
            page(activity, "change_backend", "{\"backend_id\":1}", 2);
            // The splash that change_backend started is built by hand from its intent so its
            // config request runs; backend 1 sends that request to port 18444.
            Robolectric.buildActivity(WelcomeActivity.class, waitForStarted(activity, WelcomeActivity.class)).setup();
            waitFor("config", () -> backend.getRequests("meeting.getConfig").size() > configs);
            assertEquals(18444, backend.getRequests("meeting.getConfig").get(configs).port);
        } finally {
            backend.setConfig("isInternational", new JsonPrimitive(false));
            backend.setConfig("internationalBackendId", new JsonPrimitive(1));
        }
    }
}
