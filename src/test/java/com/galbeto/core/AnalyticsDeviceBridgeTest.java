/*
 * Drives the page's analytics and device bridge calls through a started app and checks two results
 * for each: the effect on the library's recorder, and the callback script that answers the page.
 * Each call goes through page(...) with a method name, JSON params and a callback id. That id ties
 * the call to the "callback(id, ...)" text that scripted(...) searches for among the recorded
 * scripts. Recorders such as AppEventsLogger.getLoggedEvents keep entries from app startup, so the
 * checks read a size first or take the tail of a list instead of fixed positions.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.facebook.appevents.AppEventsLogger;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.Statistic;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;
import java.util.Map;

import cloud.itpub.api.PNDTracker;
import me.leolin.shortcutbadger.ShortcutBadger;

/** Jobs 8 and 9: the page's analytics and device calls (update_push_token: PushTest). */
public class AnalyticsDeviceBridgeTest extends AppTestCase {

    @Test
    public void analyticsCallsReachTheirServicesAndAnswerThePage() {
        WebViewActivity activity = startApp();
        // The size is taken before the call so the assertion reads only the two events this call
        // adds. For example, if startup had logged 3 events, entries 3 and 4 are compared.
        int facebook = AppEventsLogger.getLoggedEvents().size();
        // Each string in "events" becomes its own logged event, in the order given.
        page(activity, "facebook_event", "{\"events\":[\"fb_mobile_purchase\",\"fb_view\"]}", 1);
        assertEquals(List.of("fb_mobile_purchase", "fb_view"),
                AppEventsLogger.getLoggedEvents().subList(facebook, facebook + 2));

        page(activity, "firebase_event", "{\"name\":\"purchase\",\"currency\":\"USD\",\"value\":9.99}", 2);
        page(activity, "firebase_event", "{\"name\":\"open\"}", 3);
        List<FirebaseAnalytics.Event> firebase = FirebaseAnalytics.getLoggedEvents();
        // The two firebase_event calls are the last two logged, so the second to last entry is the
        // purchase.
        FirebaseAnalytics.Event purchase = firebase.get(firebase.size() - 2);
        assertEquals("purchase", purchase.name);
        assertEquals("USD", purchase.params.getString("currency"));
        // A delta of 0 requires the exact double 9.99 to come through from the JSON into the
        // Bundle.
        assertEquals(9.99, purchase.params.getDouble("value"), 0);
        assertEquals("open", firebase.get(firebase.size() - 1).name);
        // A call with only a name logs an event with empty params, so the name is not copied into
        // them.
        assertTrue(firebase.get(firebase.size() - 1).params.isEmpty());

        page(activity, "metrica_stat", "{\"category\":\"PHOTO\",\"event\":\"upload\",\"params\":{\"count\":2}}", 4);
        // metrica_stat answers with a status object, and its category becomes the reported event's
        // name.
        assertTrue(scripted("callback(4, {'status': 'ok'})"));
        YandexMetrica.Event metrica = last(YandexMetrica.getReportedEvents());
        assertEquals("PHOTO", metrica.name);
        // The nested params object is stored under the key given by "event". Its count of 2 is
        // expected back as the double 2.0, not the integer 2.
        assertEquals(2.0, ((Map<?, ?>) metrica.attributes.get("upload")).get("count"));
        page(activity, "metrica_stat", "{\"category\":\"PHOTO\"}", 5);
        // Without an "event" field, the call answers no_event.
        assertTrue(scripted("callback(5, {'error': 'no_event'})"));

        // Calls 6, 7 and 8 send a field with a value, a field only, and a value only. Only the
        // answers to 6 and 8 are checked.
        page(activity, "fs_stat", "{\"field\":\"5301\",\"value\":3}", 6);
        page(activity, "fs_stat", "{\"field\":\"5301\"}", 7);
        page(activity, "fs_stat", "{\"value\":3}", 8);
        assertTrue(scripted("callback(6, {'status': 'ok'})"));
        assertTrue(scripted("callback(8, {'error': 'no_field'})"));
        // The expected sum of 4 is the 3 from call 6 plus 1 from call 7, which names the field
        // without a value. The push is asynchronous, so sendData and a short settle repeat until
        // the counter arrives.
        waitFor("counter pushed", () -> {
            Statistic.getInstance().sendData();
            settle(100);
            return backend.sumCounter("5301") == 4;
        });

        page(activity, "pnd_tracker", "{\"method\":\"logEvent\",\"value\":\"page_event\"}", 9);
        page(activity, "pnd_tracker", "{\"method\":\"setUserId\",\"value\":\"77\"}", 10);
        // logAdIntent is not one of the methods this call accepts, so it answers unknown_method.
        page(activity, "pnd_tracker", "{\"method\":\"logAdIntent\"}", 11);
        // The entry's toString renders as the method name followed by its arguments in brackets.
        assertEquals("logEvent[page_event]", last(PNDTracker.getInstance().getLoggedEvents()).toString());
        assertEquals("77", PNDTracker.getInstance().getUserId());
        assertTrue(scripted("callback(10, {'status': 'ok'})"));
        assertTrue(scripted("callback(11, {'error': 'unknown_method'})"));
    }

    @Test
    public void getLocationAnswersLastKnownLocationOrWhyNot() {
        WebViewActivity activity = startApp();
        Application app = RuntimeEnvironment.getApplication();
        // A fresh app holds no location permission, so the call answers no_permission.
        page(activity, "get_location", "{}", 1);
        assertTrue(scripted("callback(1, {'error': 'no_permission'})"));

        // Coarse permission alone is enough to get past the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        page(activity, "get_location", "{}", 2);
        // With no provider holding a last known location, the call answers no_location and the
        // success flag stays false.
        assertTrue(scripted("callback(2, {'error': 'no_location'})"));
        assertFalse(SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_USER_LOCATION_RECEIVED_SUCCESS));

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network fix has time 1000 and the GPS fix time 2000. The answer expected below
        // carries the GPS coordinates, which belong to the later fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(1000, 55.75, 37.61));
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(2000, 59.93, 30.36));
        page(activity, "get_location", "{}", 3);
        assertTrue(scripted("callback(3, {'latitude':59.93,'longitude':30.36})"));
        assertTrue(SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_USER_LOCATION_RECEIVED_SUCCESS));
    }

    @Test
    public void badgeBrowserAndVibration() throws Exception {
        WebViewActivity activity = startApp();
        Application app = RuntimeEnvironment.getApplication();
        // ShortcutBadger decides once per process whether the launcher takes badges; start afresh.
        setStatic(ShortcutBadger.class, "sIsBadgeCounterSupported", null);
        // Both statics are cleared so the launcher support check runs again instead of reusing an
        // earlier result.
        setStatic(ShortcutBadger.class, "sShortcutBadger", null);
        page(activity, "set_badge", "{\"value\":5}", 1);
        // With no receiver for the badge action installed, set_badge sends no broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // A launcher that takes badge broadcasts: the check sends 0, then the page's count follows.
        setStatic(ShortcutBadger.class, "sIsBadgeCounterSupported", null);
        // A receiver with the badge action's filter lets the package manager resolve the broadcast
        // to a launcher package.
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = "com.launcher";
        receiver.name = "com.launcher.BadgeReceiver";
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName("com.launcher",
                "com.launcher.BadgeReceiver"), new IntentFilter("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"));
        page(activity, "set_badge", "{\"value\":5}", 2);
        // A set_badge with no value adds no broadcast, so the total stays at 2.
        page(activity, "set_badge", "{}", 3);
        List<Intent> badges = shadowOf(app).getBroadcastIntents();
        assertEquals(2, badges.size());
        assertEquals("com.launcher", badges.get(1).getPackage());
        // Index 1 is the page's count; index 0 is the check's 0.
        assertEquals(5, badges.get(1).getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badges.get(1).getStringExtra("badge_count_package_name"));

        // openBrowser starts an ACTION_VIEW intent whose data is the URL unchanged, query string
        // included.
        page(activity, "openBrowser", "{\"url\":\"https://example.com/help?x=1\"}", 4);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help?x=1", browser.getDataString());

        // vibrate with empty params is expected to run the vibrator for 200 ms.
        page(activity, "vibrate", "{}", 5);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(200, vibrator.getMilliseconds());
    }

    /**
     * Only the time and coordinates matter to the location checks; the provider name "test" is
     * never read.
     */
    private static Location location(long time, double latitude, double longitude) {
        Location location = new Location("test");
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, because the index becomes -1.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
