/*
 * A shared harness for the app's tests. The RecordingWebView shadow captures every script the app
 * evaluates, so tests can check the page's answers by text. One BackendServer serves the whole
 * process and is created lazily by the first test's @Before. After each test, reflection cancels
 * the statistics timer and nulls the app's static singleton fields. Tests go through startApp,
 * which walks the launch flow up to a loaded page, and page, which invokes the JavaScript
 * interface directly. settle and waitFor advance the main looper while sleeping real time, so
 * network threads can deliver.
 */
package com.galbeto.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galbeto.backend.BackendServer;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.webapp.WebAppInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.subjects.ReplaySubject;

/**
 * Base of the app's tests: Robolectric is the host (it creates CoreApp from the manifest), the
 * backend stand-in answers on the ports R.string.oapi_domain and R.array.international_oapi_domains
 * name, and the app's singletons are dropped after each test so the next CoreApp starts clean.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.RecordingWebView.class)
public abstract class AppTestCase {
    /**
     * Static, so every test class in the process shares one server; nothing here stops it.
     */
    protected static BackendServer backend;

    /** Keeps every script the app evaluates in the page, and the last remote debugging switch. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list shared by all web views. It is cleared before each test, and some tests also
         * clear it part way through.
         */
        static final List<String> SCRIPTS = new ArrayList<>();
        static Boolean sWebDebugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // The value stays null until the app calls this.
            sWebDebugging = enabled;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded and then passed on, so the shadow's own behaviour and
            // callback handling are kept.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The static reference fields of these classes are nulled after each test. A name missing from
     * the classpath makes Class.forName throw, which fails the teardown.
     */
    private static final String[] SINGLETONS = {
            "com.galbeto.core.utils.SharedPrefs", "com.galbeto.core.oapi.OapiSession",
            "com.galbeto.core.oapi.RequestLogger", "com.galbeto.core.utils.statistics.MetricaManager",
            "com.galbeto.core.utils.statistics.base.BaseStatistic", "com.galbeto.core.providers.AdvertSettingsProvider",
            "com.galbeto.core.mediation.base.AdMediationProvider", "com.galbeto.core.mediation.place.AdsInlineMediationChat",
            "com.galbeto.core.mediation.place.AdsInlineMediationFeed", "com.galbeto.core.fcm.FcmManager",
            "com.galbeto.core.utils.billing.ExtendedBilling", "com.galbeto.core.webapp.sign.SignMethod",
            "com.galbeto.core.mediation.adapter.AdmobGraphicInlineAdsMediationAdapter",
            "com.galbeto.core.mediation.adapter.MaxNativeFeedAdapter",
            "com.galbeto.core.mediation.adapter.MaxGraphicBannerAdsMediationAdapter",
            "com.galbeto.core.mediation.adapter.AdmobNativeInlineAdsMediationAdapter",
            "com.galbeto.core.mediation.adapter.MaxNativeInlineBannerAdapter",
            "com.galbeto.core.mediation.adapter.MyTargetNativeInlineAdsMediationAdapter",
            "com.galbeto.core.mediation.adapter.YandexNativeInlineAdsMediationAdapter",
            "com.galbeto.core.mediation.adapter.FacebookNativeInlineAdsMediationAdapter",
            "cloud.itpub.api.PNDTracker", "com.google.firebase.messaging.FirebaseMessaging",
    };

    @Before
    public void startBackend() throws Exception {
        // Only the first test in the process builds the server, from the trust store settings in
        // the JVM's system properties.
        if (backend == null) {
            backend = new BackendServer(System.getProperty("javax.net.ssl.trustStore"),
                    System.getProperty("javax.net.ssl.trustStorePassword"));
            backend.start();
        }
        // Clearing here means scripted() sees only the current test's scripts.
        RecordingWebView.SCRIPTS.clear();
    }

    @After
    public void dropSingletons() throws Exception {
        // The statistics timer runs on a thread of its own; it must not push into the next test.
        Field timer = Class.forName("com.galbeto.core.utils.statistics.base.BaseStatistic").getDeclaredField("mTimer");
        timer.setAccessible(true);
        ((java.util.Timer) timer.get(Statistic.getInstance())).cancel();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static final fields can't be set through reflection, primitives can't hold null,
                // and String constants are left alone. Instance fields are never touched.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && !field.getType().isPrimitive() && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Replaced with a fresh ReplaySubject rather than null, so the next WelcomeActivity
        // subscribes to a subject that replays nothing from earlier tests.
        setStatic(WelcomeActivity.class, "installSubject", ReplaySubject.create());
    }

    /**
     * Works on private fields too. It only suits static fields, because it passes null as the
     * target.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper for `ms` of clock time, in steps that let network answers arrive. */
    protected static void settle(long ms) {
        // Runs in 50 ms steps and rounds up. For example, 120 ms runs 3 steps, or 150 ms of looper
        // time, and 0 runs none. The 5 ms real sleep in each step gives background threads time to
        // post their results.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s of real time. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time. The condition is checked first, so one
        // that already holds returns without running the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that the helpers calling this need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The app from its launcher through the splash screen to the web view screen, page loaded. */
    protected static WebViewActivity startApp() {
        // setup() takes the splash screen through create, start and resume. It starts the next
        // screen later, so the start is polled for.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent next = waitForStarted(welcome.get(), WebViewActivity.class);
        // Built from the captured intent so the web view screen receives its extras.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView webView = activity.findViewById(R.id.webView_login);
        // The shadow web view only records the URL it was given, so onPageFinished is called by
        // hand to run the app's page-finished work.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        settle(100);
        return activity;
    }

    protected static Intent waitForStarted(Activity from, Class<? extends Activity> type) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Intents without a component, or for another activity, are taken off the queue and
            // discarded.
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(type.getName()))) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return started[0];
    }

    /** A bridge call as the page makes it, then the main looper runs. */
    protected static void page(WebViewActivity activity, String method, String params, int callbackId) {
        WebView webView = activity.findViewById(R.id.webView_login);
        // Calls the interface registered as webviewBridgeNative directly on the test thread,
        // without running any JavaScript.
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("webviewBridgeNative");
        bridge.invokeMethod(method, params, callbackId);
        // 200 ms lets main-thread work and quick network answers land before the caller asserts.
        settle(200);
    }

    /** Scripts the app evaluated in the page. */
    protected static List<String> scripts() {
        // Returns the live recorder list, so a caller's clear() empties the recorder itself.
        return RecordingWebView.SCRIPTS;
    }

    /**
     * Matches a substring anywhere in any recorded script, ignoring order and repeats.
     */
    protected static boolean scripted(String part) {
        for (String script : scripts()) {
            if (script.contains(part)) return true;
        }
        return false;
    }
}
