package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galbeto.core.application.BaseApp;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.signup.SignupFragment;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

import cloud.itpub.api.PNDTracker;

/** Jobs 5 and 7: the web view screen, native sign-up and the consent check. */
public class WebViewScreenTest extends AppTestCase {
    /**
     * The test checks each name only as "name=" somewhere in the domain's cookie string; values
     * are checked for just the three cookies named after the loop.
     */
    private static final String[] COOKIES = {"apiUrl", "token", "deviceId", "assistId", "supportId",
            "appVersionCode", "appVersionName", "locale", "vendor", "enableNativePageSignup", "deeplink", "trackId",
            "advId", "biCountryCode", "appId", "wsChatUrl"};

    /**
     * With a null url no extra is put, so the activity picks its own start page; setup() takes the
     * screen through create, start and resume.
     */
    private static ActivityController<WebViewActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        if (url != null) intent.putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.webView_login);
    }

    /**
     * Sends a down and an up event, as a real key press does, so a handler on either one fires.
     */
    private static void pressBack(WebViewActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The advert settings of backend-settings.json, with the consent flag as given. */
    static JsonObject advert(boolean showAdmobConsent) {
        // Parses the resource afresh on every call, so the object returned can be changed without
        // touching the settings the backend loaded on its own.
        JsonObject advert = JsonParser.parseReader(new InputStreamReader(WebViewScreenTest.class
                .getResourceAsStream("/backend-settings.json"))).getAsJsonObject()
                .getAsJsonObject("config").getAsJsonObject("advert");
        advert.addProperty("showAdmobConsent", showAdmobConsent);
        return advert;
    }

    /** The ADMOB_CONSENT outcomes reported to metrics after the first `from` events. */
    static List<String> consentEvents(int from) {
        // The outcome is the first attribute key of each ADMOB_CONSENT event; events before index
        // from are skipped, so callers take the list size as a mark first.
        List<YandexMetrica.Event> events = YandexMetrica.getReportedEvents();
        return events.subList(from, events.size()).stream().filter(e -> e.name.equals("ADMOB_CONSENT"))
                .map(e -> e.attributes.keySet().iterator().next()).collect(Collectors.toList());
    }

    /**
     * Repeats a TEST_PROBE send until Yandex's reported events contain it, so later checks do not
     * depend on when that provider became ready.
     */
    static void waitForMetrics() {
        waitFor("YA metrics provider", () -> {
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "TEST_PROBE", "probe");
            return YandexMetrica.getReportedEvents().stream().anyMatch(e -> e.name.equals("TEST_PROBE"));
        });
    }

    @Test
    public void screenSetsCookiesLoadsAppUrlAndTalksToPage() {
        // Stored before the start so that the token cookie carries "token-5".
        SharedPrefs.getInstance().setToken("token-5");
        WebViewActivity activity = startApp();
        WebView webView = webView(activity);
        assertEquals("https://" + CoreApp.getDomain() + "/app/", shadowOf(webView).getLastLoadedUrl());
        // The release build keeps the page closed to remote debugging.
        assertEquals(Boolean.FALSE, RecordingWebView.sWebDebugging);
        // Waits for the stored trackId and then delivers a deep link, so the screen opened next
        // has both for its trackId and deeplink cookies.
        waitFor("trackId cookie", () -> SharedPrefs.getPersistInstance().get("trackId") != null);
        PNDTracker.getInstance().deliverDeeplink("app://promo");
        settle(100);
        open(null);
        String cookies = CookieManager.getInstance().getCookie("https://" + CoreApp.getDomain());
        for (String name : COOKIES) assertTrue(name + " in " + cookies, cookies.contains(name + "="));
        assertTrue(cookies.contains("token=token-5") && cookies.contains("vendor=2")
                && cookies.contains("apiUrl=https://" + CoreApp.getDomain() + "/oapi/method/"));

        // With history the back key calls the page's goBack and the screen stays; without history
        // no goBack is scripted and the activity finishes.
        shadowOf(webView).setCanGoBack(true);
        pressBack(activity);
        assertTrue(scripted("window.webviewBridgeJs.goBack()"));
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // Cleared so that the check below sees only scripts from the second press.
        scripts().clear();
        pressBack(activity);
        assertFalse(scripted("goBack()"));
        assertTrue(activity.isFinishing());

        // A fresh screen is used for the lifecycle check; pause and resume must each reach the
        // page as a set_activity_state call.
        ActivityController<WebViewActivity> screen = open(null);
        scripts().clear();
        screen.pause();
        assertTrue(scripted("invokeMethod('set_activity_state', 'pause')"));
        screen.resume();
        assertTrue(scripted("invokeMethod('set_activity_state', 'resume')"));
    }

    @Test
    public void startUrlTakesPathQueryOrFragmentExtraOnly() {
        // A query or fragment extra is appended to the app domain, while a full URL to another
        // host is ignored and /app/ is loaded instead; the first value of each case doubles as the
        // assertion message.
        String domain = "https://" + CoreApp.getDomain();
        String[][] cases = {{"?page=likes", domain + "?page=likes"}, {"#profile", domain + "#profile"},
                {"https://other.example/app/", domain + "/app/"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], shadowOf(webView(open(c[0]).get())).getLastLoadedUrl());
        }
    }

    @Test
    public void installEventsBeforePageFinishedAreKeptAndSentOnFinish() {
        // Waits for the advertising id because the set_adv_id call below embeds it.
        waitFor("advertising id", () -> BaseApp.getGoogleAid() != null);
        // Stored as the text "77", but the page call below must receive it as a bare number.
        SharedPrefs.getPersistInstance().set("trackId", "77");
        WebViewActivity activity = open(null).get();
        WebView webView = webView(activity);
        WelcomeActivity.getInstallSubject().onNext("track");
        PNDTracker.getInstance().deliverDeeplink("app://promo?from='mail'");
        settle(100);
        // Before the page finishes, neither the install track id nor the deep link may be
        // scripted; both are held back.
        assertFalse(scripted("set_track_id") || scripted("set_deeplink"));

        // onPageFinished is called directly on the client Robolectric recorded, as no real page
        // loads here.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(scripted("invokeMethod('set_track_id', 77)"));
        // The single quotes of the deep link must arrive backslash-escaped inside the
        // single-quoted JS argument; each \\ in the Java text is one backslash.
        assertTrue(scripted("invokeMethod('set_deeplink', 'app://promo?from=\\'mail\\'')"));
        scripts().clear();
        // Once the page has finished, an "adv" install event is scripted at once, and the track id
        // is not sent a second time.
        WelcomeActivity.getInstallSubject().onNext("adv");
        assertTrue(scripted("invokeMethod('set_adv_id', '" + BaseApp.getGoogleAid() + "')"));
        assertFalse(scripted("set_track_id"));
    }

    @Test
    public void nativeSignupWithoutTokenConsentCheckWithToken() {
        backend.setConfig("enableNativePageSignup", new JsonPrimitive(true));
        backend.setConfig("advert", advert(true));
        try {
            waitForMetrics();
            // Taken after the probe, so consentEvents sees only the consent reports of this test.
            int mark = YandexMetrica.getReportedEvents().size();
            WebViewActivity activity = startApp();
            View container = activity.findViewById(R.id.signup_container);
            // Without a token the sign-up fragment fills the container, the cookie says 1, and no
            // consent step is reported.
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.signup_container) instanceof SignupFragment);
            assertEquals(View.VISIBLE, container.getVisibility());
            assertTrue(CookieManager.getInstance().getCookie("https://" + CoreApp.getDomain()).contains("enableNativePageSignup=1"));
            assertTrue(consentEvents(mark).isEmpty());

            SharedPrefs.getInstance().setToken(backend.issueSession().token);
            WebViewActivity logged = open(null).get();
            assertNull(logged.getSupportFragmentManager().findFragmentById(R.id.signup_container));
            waitFor("consent outcome", () -> consentEvents(mark).contains("consent_obtained"));
            // The whole consent sequence is expected in exactly this order, once each.
            assertEquals(List.of("consent_form_available", "consent_required", "consent_show", "consent_obtained"),
                    consentEvents(mark));
        } finally {
            backend.setConfig("enableNativePageSignup", new JsonPrimitive(false));
            backend.setConfig("advert", advert(false));
        }
    }

    @Test
    public void signupGenderIsAskedStoredAndHidden() {
        WebViewActivity activity = startApp();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.signup_container));
        // The last argument is matched by the callback id in the answer; before any choice the
        // gender comes back as 1.
        page(activity, "get_signup_gender", "{}", 3);
        assertTrue(scripted("window.webviewBridgeJs.callback(3, {'gender':1});"));

        page(activity, "show_signup", "{}", 4);
        View container = activity.findViewById(R.id.signup_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Choosing female hides the container and stores the choice, and the next ask answers 2
        // instead of 1.
        container.findViewById(R.id.signup_gender_female).performClick();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(SignupFragment.GENDER_FEMALE, SharedPrefs.getInstance().getInt(SharedPrefs.KEY_SIGNUP_GENDER));
        page(activity, "get_signup_gender", "{}", 5);
        assertTrue(scripted("window.webviewBridgeJs.callback(5, {'gender':2});"));
    }
}
