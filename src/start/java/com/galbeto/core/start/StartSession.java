/*
 * Drives the app in a Robolectric sandbox as a headless session. run launches the launcher
 * activity, waits for the login web view to load its URL, then feeds standard-input lines to
 * command. command either simulates a device, user or backend event, or passes the line to bridge.
 * Activities live in mStack, with their start intents in mStartIntents at the same index. follow,
 * called from settle after every looper step, builds newly started activities through launch and
 * removes finished ones, passing results back. Screens of other packages are never built; their
 * pending request waits in mOutside until a pick or cancel line answers it.
 */
package com.galbeto.core.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galbeto.core.fcm.FcmService;
import com.galbeto.core.ui.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.itpub.api.PNDTracker;

/**
 * One run of the app under Robolectric. Robolectric creates CoreApp and the launcher activity; this
 * follows every activity the app starts (printing its name and extras) until the web view screen
 * has loaded its URL (a no-history activity is finished once another is started over it, and
 * FLAG_ACTIVITY_CLEAR_TOP finishes an earlier instance and all above it, as Android does), then
 * stands in for the page until no activity is left: each standard-input line is a bridge call
 * `method params-json callback-id` made on the object registered as `webviewBridgeNative`, and
 * every JavaScript the app evaluates is printed. A few lines stand for
 * the user and the device: `screenshot FILE`, `back`, `tap VIEW_ID`, `grant PERMISSION...`, `wait
 * MS`, `push JSON` (a push message), `notification` (tap the last notification), `deeplink URL`
 * (the tracker's deep link), `filechooser [capture]` (the page asks for a file), `pick URI` /
 * `cancel` (answer an outside screen, e.g. the photo picker), `units PLACEMENT [JSON
 * attributes...]` for the backend stand-in's units of a placement, `login` (the backend stand-in
 * issues a token and refresh secret, as the page's login would) and `backend fail METHOD CODE |
 * offline true|false | config KEY JSON | token_refresh | answer METHOD STATUS BODY` (the backend
 * stand-in's switches),
 * `location LAT LNG` (the device's last known GPS fix) and `billing unavailable|available` (the
 * billing stand-in's switch).
 */
@RunWith(StartSession.Runner.class)
@Config(shadows = StartSession.PrintingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSession {

    /**
     * Start and the backend stand-in (with Gson, which its API takes) are loaded outside
     * Robolectric's sandbox, so the commands reach the one backend Start made and prints from.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> type) throws InitializationError {
            super(type);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The builder starts from the default configuration, so every other class stays
            // instrumented.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("com.galbeto.core.start.Start").doNotAcquirePackage("com.galbeto.backend")
                    .doNotAcquirePackage("com.google.gson").build();
        }
    }

    /** Prints every script the app evaluates in the page. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("js -> " + script);
            // The call still goes on to ShadowWebView, so its own record of the script is kept.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Activity controllers in start order; the last one is the foreground activity returned by
     * top.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Kept parallel to mStack and removed at the same index, so a finished activity's start intent
     * can be matched to its caller's result.
     */
    private final List<Intent> mStartIntents = new ArrayList<>();
    /** Start intents of our activities started for result: the host answers them, RESULT_CANCELED by default. */
    private final java.util.Set<Intent> mForResult = new java.util.HashSet<>();
    /**
     * The pending request of a screen from another package. Only one is tracked at a time, and
     * pick or cancel clears it.
     */
    private ShadowActivity.IntentForResult mOutside;
    /**
     * The activity that started the outside screen; it receives that screen's result.
     */
    private Activity mOutsideCaller;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app -> " + app.getClass().getName() + " created");
        // Request code -1 marks the launcher start as not for result.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        WebView webView = null;
        // 600 rounds of settle(100, 20) give at most 60 s of looper time and about 24 s of real
        // sleep. The wait ends once a WebViewActivity is on top and its web view has a loaded URL.
        for (int i = 0; i < 600 && webView == null; i++) {
            settle(100, 20);
            Activity top = top();
            if (top instanceof WebViewActivity && shadowOf((WebView) top.findViewById(
                    id("webView_login"))).getLastLoadedUrl() != null) {
                webView = top.findViewById(id("webView_login"));
            }
        }
        if (webView == null) throw new AssertionError("the web view screen did not load its URL");
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("page -> loaded " + url);
        // Robolectric runs no page, so onPageFinished is called by hand to let the app's client
        // react as if loading had ended.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // 1000 ms of looper time in 20 steps of 5 ms real sleep each.
        settle(1000, 5);

        // Lines are read on a thread of their own, so the main looper keeps running while none comes.
        String end = new String("end of input");
        java.util.concurrent.BlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String read; (read = in.readLine()) != null; ) lines.add(read);
            } catch (java.io.IOException ignored) {
            }
            lines.add(end);
        });
        // A daemon reader does not keep the JVM alive while it blocks on input.
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // Checked before each line, so the session ends as soon as the last activity finishes,
            // even with input left.
            if (mStack.isEmpty()) {
                System.out.println("activity -> none left, the app is closed");
                break;
            }
            String line = lines.poll();
            if (line == null) {
                // No line yet: one 50 ms step of looper time with 50 ms of real sleep, then poll
                // again.
                settle(50, 50);
                continue;
            }
            // The comparison is by identity with the marker made by new String, so an input line
            // with the same text is a different object and is handled as a command.
            if (line == end) break;
            line = line.trim();
            // Blank lines and lines starting with # are skipped without echo.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                // A failing command is printed, and the session goes on.
                System.out.println("error -> " + e);
            }
            // After each command, 3000 ms of looper time in 60 steps of 10 ms real sleep let
            // answers and newly started activities arrive.
            settle(3000, 10);
        }
    }

    private void command(String line) throws Exception {
        // Only the first word picks the command, and rest keeps the remainder; 'location 1.5 2.5'
        // gives rest '1.5 2.5'.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        Activity top = top();
        switch (words[0]) {
            case "screenshot":
                View root = top.getWindow().getDecorView();
                // The bitmap takes the decor view's current size; native graphics mode is what
                // makes drawing produce real pixels.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot -> " + rest + " of " + top.getClass().getSimpleName());
                return;
            case "back":
                // Down, then up, as in a real key press, so handlers that act on either event see
                // a complete press.
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            case "tap":
                top.findViewById(id(rest)).performClick();
                return;
            case "grant":
                // Permissions are granted on the application shadow, so every activity's
                // permission check sees them.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest.split("\\s+"));
                return;
            case "wait":
                settle(Long.parseLong(rest), 1);
                return;
            case "push":
                Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
                com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(rest).getAsJsonObject();
                // Every data value is read as a string, as push data is a string map; a nested
                // object or array value makes getAsString throw.
                for (String key : data.keySet()) message.putExtra(key, data.get(key).getAsString());
                // The service goes through a full create, start and destroy cycle for this one
                // message.
                Robolectric.buildService(FcmService.class, message).create().startCommand(0, 1).destroy();
                return;
            case "notification":
                NotificationManager manager = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> all = shadowOf(manager).getAllNotifications();
                // The newest posted notification is the last one in the list; with none posted,
                // get(-1) throws and the command reports an error.
                Notification last = all.get(all.size() - 1);
                System.out.println("notification -> " + last.extras.get(Notification.EXTRA_TITLE)
                        + " / " + last.extras.get(Notification.EXTRA_TEXT));
                // Sending the content intent starts its target as a tap would, and follow then
                // picks up the started activity.
                last.contentIntent.send();
                return;
            case "units":
                String[] placementAndUnits = rest.split("\\s+", 2);
                // units needs a placement and a JSON array; without the array, placementAndUnits
                // has one element and the index throws.
                Start.sBackend.setUnits(placementAndUnits[0],
                        com.google.gson.JsonParser.parseString(placementAndUnits[1]).getAsJsonArray());
                return;
            case "login":
                com.galbeto.backend.BackendServer.Session session = Start.sBackend.issueSession();
                System.out.println("login -> token " + session.token + " secret " + session.refreshSecret);
                return;
            case "backend":
                // The split stops at three parts, so the last argument keeps its spaces; 'answer M
                // 200 {"a": 1}' gives args[2] '200 {"a": 1}'.
                String[] args = rest.split("\\s+", 3);
                switch (args[0]) {
                    case "fail": Start.sBackend.failNext(args[1], Integer.parseInt(args[2])); break;
                    case "offline": Start.sBackend.setOffline(Boolean.parseBoolean(args[1])); break;
                    case "config": Start.sBackend.setConfig(args[1], com.google.gson.JsonParser.parseString(args[2])); break;
                    case "token_refresh": Start.sBackend.refreshPushTokenNext(); break;
                    case "answer":
                        String[] statusAndBody = args[2].split("\\s+", 2);
                        // A status with no body sends an empty body.
                        Start.sBackend.answerNext(args[1], Integer.parseInt(statusAndBody[0]), statusAndBody.length > 1 ? statusAndBody[1] : "");
                        break;
                    default: throw new IllegalArgumentException("backend fail|offline|config|token_refresh|answer");
                }
                return;
            case "location":
                String[] latLng = rest.split("\\s+");
                // The fix is set only for the GPS provider. It is stamped with the current time,
                // so GetLocationMethod prefers it over older cached fixes.
                android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(latLng[0]));
                fix.setLongitude(Double.parseDouble(latLng[1]));
                fix.setTime(System.currentTimeMillis());
                shadowOf((android.location.LocationManager) top.getSystemService(Context.LOCATION_SERVICE))
                        .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
                return;
            case "billing":
                // Any word other than unavailable turns billing on.
                com.fsbilling.FsBillingClient.setBillingAvailable(!rest.equals("unavailable"));
                return;
            case "deeplink":
                PNDTracker.getInstance().deliverDeeplink(rest);
                return;
            case "filechooser":
                WebView webView = top.findViewById(id("webView_login"));
                boolean capture = rest.equals("capture");
                // The page's file request is simulated by calling the app's chrome client
                // directly; chosen files are printed when the app returns them through the
                // callback.
                shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                        uris -> System.out.println("page <- files " + java.util.Arrays.toString(uris)),
                        new WebChromeClient.FileChooserParams() {
                            // Fixed parameters: several images may be chosen, and capture is on
                            // only for 'filechooser capture'.
                            public int getMode() { return MODE_OPEN_MULTIPLE; }
                            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                            public boolean isCaptureEnabled() { return capture; }
                            public CharSequence getTitle() { return null; }
                            public String getFilenameHint() { return null; }
                            public Intent createIntent() { return null; }
                        });
                return;
            case "pick":
            case "cancel":
                // pick and cancel answer the pending outside request; with none pending, the
                // command fails.
                if (mOutside == null) throw new IllegalStateException("no outside screen is open");
                // pick returns an intent carrying the URI with RESULT_OK; cancel returns
                // RESULT_CANCELED with no data.
                Intent result = words[0].equals("pick") ? new Intent().setData(Uri.parse(rest)) : null;
                shadowOf(mOutsideCaller).receiveResult(mOutside.intent,
                        result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
                // Cleared so that follow can record the next outside request.
                mOutside = null;
                return;
            default:
                // Any other first word is taken as a bridge method name.
                bridge(top, line);
        }
    }

    /** `method params-json callback-id`, as the page's webviewBridgeNative.invokeMethod. */
    private void bridge(Activity top, String line) throws Exception {
        // 'sign {"a": 1} 7' gives the method sign, params {"a": 1} and callback id 7, because only
        // the text after the last space is tested as the id.
        String[] words = line.split("\\s+", 2);
        String params = words.length > 1 ? words[1].trim() : "{}";
        int callbackId = 0;
        // The callback id is an optional last word of digits, possibly negative; without it the id
        // is 0.
        int space = params.lastIndexOf(' ');
        if (space > 0 && params.substring(space + 1).matches("-?\\d+")) {
            callbackId = Integer.parseInt(params.substring(space + 1));
            params = params.substring(0, space).trim();
        } else if (params.matches("-?\\d+")) {
            callbackId = Integer.parseInt(params);
            params = "{}";
        }
        // The bridge comes from the topmost web view screen, even when another activity is above
        // it.
        WebView webView = webViewActivity().findViewById(id("webView_login"));
        Object bridge = shadowOf(webView).getJavascriptInterface("webviewBridgeNative");
        // The interface comes back as Object, so invokeMethod is found and called by reflection.
        bridge.getClass().getMethod("invokeMethod", String.class, String.class, int.class)
                .invoke(bridge, words[0], params, callbackId);
    }

    /** Runs the main looper `fakeMs` of clock time in steps, letting network answers arrive. */
    private void settle(long fakeMs, long realSleepMs) throws InterruptedException {
        // One step for each started 50 ms of looper time: settle(120, 10) steps at 0, 50 and 100,
        // with 30 ms of real sleep in all.
        for (long t = 0; t < fakeMs; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // follow runs after every step, so activities started during it are built before the
            // next step.
            follow();
            Thread.sleep(realSleepMs);
        }
    }

    /** Starts the activities the app asked for, delivers results, drops finished ones. */
    private void follow() {
        // Both lists are the instrumentation's record of every start, read through public shadows.
        ShadowActivity.IntentForResult started;
        // Each start is read from the top activity's shadow, and the matching application record
        // is consumed too, so the same start is not seen twice.
        while (!mStack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            launch(started.intent, started.requestCode);
            // Only the first outside screen started for result is tracked; an outside start with
            // request code -1 is only printed by launch.
            if (mOutside == null && started.requestCode >= 0 && !isOurs(started.intent)) {
                mOutside = started;
                // top() is still the caller here, since launch adds nothing to the stack for
                // outside screens.
                mOutsideCaller = top();
            }
        }
        // Walked from the top down, so removing an index does not shift the entries still to be
        // checked.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity activity = mStack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                ActivityController<? extends Activity> controller = mStack.remove(i);
                Intent startIntent = mStartIntents.remove(i);
                System.out.println("activity -> " + activity.getClass().getSimpleName() + " finished");
                // An activity that finished without being destroyed is taken through pause, stop
                // and destroy.
                if (!activity.isDestroyed()) controller.pause().stop().destroy();
                // Only when the removed activity was the top does the one below get a result and
                // resume. With three activities, removing index 2 leaves size 2, so i equals the
                // size; removing index 1 leaves size 2 and i is smaller.
                if (i > 0 && i == mStack.size()) {
                    Activity caller = mStack.get(i - 1).get();
                    if (!caller.isFinishing()) {
                        ShadowActivity shadow = shadowOf(activity);
                        // A result is delivered only for starts made for result, and at most once,
                        // since the intent is removed from the set.
                        if (mForResult.remove(startIntent)) {
                            shadowOf(caller).receiveResult(startIntent, shadow.getResultCode(), shadow.getResultIntent());
                        }
                        // A caller that is itself finishing is not resumed; a later iteration of
                        // the loop removes it.
                        mStack.get(i - 1).resume();
                    }
                }
            }
        }
    }

    private void launch(Intent intent, int requestCode) {
        System.out.println("activity -> " + describe(intent));
        // Outside intents are printed but not built; follow tracks them in mOutside when they were
        // started for result.
        if (!isOurs(intent)) return;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, the first stacked instance of the same class and
            // everything above it are finished, for follow to remove later. A new instance is
            // still built.
            for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < mStack.size(); i++) {
                if (mStack.get(i).get().getClass() == type) {
                    for (int j = i; j < mStack.size(); j++) mStack.get(j).get().finish();
                    break;
                }
            }
            if (!mStack.isEmpty()) {
                Activity below = top();
                ActivityInfo info = below.getPackageManager().getActivityInfo(below.getComponentName(), 0);
                // A no-history activity below is finished as soon as another one starts over it.
                if ((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0) below.finish();
                mStack.get(mStack.size() - 1).pause();
            }
            // setup() runs create, start, post-create, resume and visible, so the new activity is
            // in the foreground right away.
            mStack.add(Robolectric.buildActivity(type, intent).setup());
            mStartIntents.add(intent);
            // Only non-negative request codes are recorded for result delivery; -1 means not for
            // result.
            if (requestCode >= 0) mForResult.add(intent);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            // A class or activity info that cannot be found is rethrown unchecked and ends the
            // command with an error.
            throw new IllegalStateException(e);
        }
    }

    private boolean isOurs(Intent intent) {
        // An intent without an explicit component, such as the picker intents, never counts as
        // ours.
        return intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static String describe(Intent intent) {
        // The short class name for explicit intents, otherwise the whole intent, followed by each
        // extra as key=value.
        StringBuilder text = new StringBuilder(intent.getComponent() != null
                ? intent.getComponent().getShortClassName() : "outside " + intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            text.append(" extras {");
            for (String key : extras.keySet()) text.append(' ').append(key).append('=').append(extras.get(key));
            text.append(" }");
        }
        return text.toString();
    }

    private Activity top() {
        // Throws when the stack is empty; callers either check for that first or run only while
        // activities exist.
        return mStack.get(mStack.size() - 1).get();
    }

    private Activity webViewActivity() {
        // Searched from the top, so the newest web view screen wins.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get() instanceof WebViewActivity) return mStack.get(i).get();
        }
        throw new IllegalStateException("no web view screen");
    }

    private static int id(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves a view id from its resource name in the app's package; an unknown name gives 0.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
