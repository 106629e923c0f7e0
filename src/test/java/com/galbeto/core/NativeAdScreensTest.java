/*
 * Checks the full-screen native ad screens that the page opens with ads_load and ads_show, using
 * the fullscreen_profile placement with one unit swapped in per provider. The show helper clears
 * recorded scripts, sets the unit, waits for the 'loaded' script, asks for the ad to show and
 * builds the screen the app started. Tests then check its views, Back handling, closers, metrics
 * events and the 'closed' and 'disable_ads' scripts. InlineAdsTest also uses units and
 * restoreUnits, and the @After restore keeps later tests on the settings file's units.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galbeto.core.mediation.adapter.AdMobNativeAdsMediationAdapter;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.ui.ads.AdMobNativeAdActivity;
import com.galbeto.core.ui.ads.BigoNativeAdActivity;
import com.galbeto.core.ui.ads.FacebookNativeAdActivity;
import com.galbeto.core.ui.ads.MyTargetNativeAdActivity;
import com.galbeto.core.ui.ads.YandexNativeAdActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yandex.metrica.YandexMetrica;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/** Job 13: the native full-screen ad screens the page opens with ads_load and ads_show. */
public class NativeAdScreensTest extends AppTestCase {
    private static final String PLACEMENT = "fullscreen_profile";

    /** Provider id, block id, screen, title, text and button views, closer. */
    private static final Object[][] SCREENS = {
            {11, "R-M-app-screen", YandexNativeAdActivity.class, R.id.appinstall_title, R.id.appinstall_body,
                    R.id.appinstall_call_to_action, R.id.ad_closer},
            {20, "2024", MyTargetNativeAdActivity.class, R.id.my_target_ad_title, R.id.my_target_ad_desc,
                    R.id.my_target_ad_main_btn, R.id.ad_closer},
            {7, "fb-native-screen", FacebookNativeAdActivity.class, R.id.content_title, R.id.content_body,
                    R.id.content_call_to_action, R.id.ad_closer_image},
            {13400, "bigo-native-screen", BigoNativeAdActivity.class, R.id.content_title, R.id.content_body,
                    R.id.content_call_to_action, R.id.ad_closer_image},
            {45, "admob-native-screen", AdMobNativeAdActivity.class, R.id.app_title, R.id.app_body,
                    R.id.app_call_to_action, R.id.ad_closer},
    };

    /** One unit of a placement for the backend stand-in. */
    static JsonArray units(int providerId, String blockId) {
        // The JSON is built by string concatenation, so blockId must hold no quote or backslash.
        // provider_title is "P" plus the id, so 20 gives "P20".
        return JsonParser.parseString("[{\"provider_id\":" + providerId + ",\"block_id\":\"" + blockId
                + "\",\"placement_id\":\"1021\",\"provider_title\":\"P" + providerId + "\",\"ad_group\":\"default\"}]")
                .getAsJsonArray();
    }

    /** Puts the settings file's units of the placements back for the tests that follow. */
    static void restoreUnits(String... placements) {
        // The resource is read on every call. If a placement is missing from the file,
        // getAsJsonArray returns null and that null is passed to setUnits as it is.
        JsonObject units = JsonParser.parseReader(new InputStreamReader(
                NativeAdScreensTest.class.getResourceAsStream("/backend-settings.json")))
                .getAsJsonObject().getAsJsonObject("units");
        for (String placement : placements) backend.setUnits(placement, units.getAsJsonArray(placement));
    }

    @After
    public void restoreUnits() {
        restoreUnits(PLACEMENT);
    }

    /** The page loads and shows the placement's ad of the network; the screen the app starts. */
    private static ActivityController<? extends Activity> show(WebViewActivity web, int providerId, String blockId,
                                                               Class<? extends Activity> screen) {
        // Clearing the scripts first means the later scripted checks only see what this show
        // produced.
        scripts().clear();
        backend.setUnits(PLACEMENT, units(providerId, blockId));
        page(web, "ads_load", "{\"placement\":\"" + PLACEMENT + "\"}", 0);
        // ads_show is sent only after the page heard 'loaded', so the show finds a ready ad.
        waitFor("the ad to load", () -> scripted("'status': 'loaded', 'placement': '" + PLACEMENT + "'"));
        page(web, "ads_show", "{\"placement\":\"" + PLACEMENT + "\",\"preloader_time\":0}", 0);
        // waitForStarted gives the intent the app started the screen with. Building from that
        // intent and calling setup runs the screen through create, start and resume as the app
        // would.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen, waitForStarted(web, screen)).setup();
        settle(100);
        return controller;
    }

    private static void back(Activity screen) {
        ((AppCompatActivity) screen).getOnBackPressedDispatcher().onBackPressed();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The provider id of the last close tap reported to metrics. */
    private static Object lastCloseProviderId() {
        // The events are walked from newest to oldest, so the latest close tap wins. The method
        // returns null when no event has click_close_btn.
        List<YandexMetrica.Event> events = YandexMetrica.getReportedEvents();
        for (int i = events.size() - 1; i >= 0; i--) {
            Object close = events.get(i).attributes.get("click_close_btn");
            if (close != null) return ((Map<?, ?>) close).get("provider_id");
        }
        return null;
    }

    @Test
    public void everyScreenShowsTheAdAndItsCloserClosesItAfterTheLock() {
        WebViewScreenTest.waitForMetrics();
        WebViewActivity web = startApp();
        for (Object[] row : SCREENS) {
            String block = (String) row[1];
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller =
                    show(web, (Integer) row[0], block, (Class<? extends Activity>) row[2]);
            Activity screen = controller.get();
            String name = screen.getClass().getSimpleName();
            // The myTarget screen sends no "opened" of its own.
            assertTrue(name, screen instanceof MyTargetNativeAdActivity
                    || scripted("'status': 'opened', 'placement': '" + PLACEMENT + "'"));
            // Title, text and button must each contain the block id, so the ad's data reached all
            // three views.
            for (int i = 3; i <= 5; i++) {
                assertTrue(name + " shows " + text(screen, (Integer) row[i]), text(screen, (Integer) row[i]).contains(block));
            }

            // Back during the first three seconds must not finish the screen. After 3100 ms the
            // closer must be visible, and a click on it finishes the screen.
            back(screen);
            assertFalse(name + " closed on Back within 3 s", screen.isFinishing());
            settle(3100);
            View closer = screen.findViewById((Integer) row[6]);
            assertEquals(name, View.VISIBLE, closer.getVisibility());
            closer.performClick();
            assertTrue(name, screen.isFinishing());
            // Only the Bigo row checks that the close tap was reported with its provider id.
            if (screen instanceof BigoNativeAdActivity) assertEquals(row[0], lastCloseProviderId());
            // The 'closed' script is checked only after destroy, so it must have been sent by the
            // time the screen's lifecycle ended.
            controller.pause().stop().destroy();
            assertTrue(name, scripted("'status': 'closed', 'placement': '" + PLACEMENT + "'"));
        }
    }

    @Test
    public void backAndNotNowWaitThreeSecondsThenBackClosesAndNotNowDisablesAdsOnce() {
        WebViewActivity web = startApp();
        ActivityController<? extends Activity> controller = show(web, 20, "2025", MyTargetNativeAdActivity.class);
        Activity screen = controller.get();
        back(screen);
        // Back and Not now are both tapped at once, inside the lock. At 2800 ms the lock still
        // holds, so a second Back is ignored and the early Not now sent no disable_ads.
        screen.findViewById(R.id.refuse_advert).performClick();
        settle(2800);
        back(screen);
        assertFalse(screen.isFinishing());
        assertFalse(scripted("'disable_ads'"));
        // Another 300 ms takes the wait past 3000 ms, so the third Back finishes the screen.
        settle(300);
        back(screen);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();

        // show clears the scripts, so the count below covers only this Yandex screen. A count of
        // exactly one shows that Not now after the lock sends one disable_ads and closes at once.
        controller = show(web, 11, "R-M-content-screen", YandexNativeAdActivity.class);
        settle(3100);
        controller.get().findViewById(R.id.refuse_advert).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        long disabled = scripts().stream().filter(s -> s.contains("invokeMethod('disable_ads', { 'placement' : '"
                + PLACEMENT + "' })")).count();
        assertEquals(1, disabled);
        assertTrue(scripted("'status': 'closed', 'placement': '" + PLACEMENT + "'"));
    }

    /**
     * An AdMob native ad loaded without a place, for a unit whose placement id is no number: its paid
     * event after the adapter's destroy, and its click.
     */
    @Test
    public void admobNativeAdWithoutAPlaceTakesItsPaidEventAfterDestroyAndItsClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsonObject attributes = units(45, "admob-native-alone").get(0).getAsJsonObject();
        // A placement id of "profile" is not a number, and the adapter must still load with it and
        // with no place.
        attributes.addProperty("placement_id", "profile");
        AdsProviderUnit unit = new AdsProviderUnit(attributes);
        AdMobNativeAdsMediationAdapter adapter = new AdMobNativeAdsMediationAdapter();
        adapter.init(activity, activity, unit, null);
        adapter.loadAd();
        settle(100);
        // The ad is taken before destroy and bound to a view afterwards, so its paid and click
        // events arrive after the adapter is destroyed.
        NativeAd ad = adapter.getAd();
        adapter.destroy();

        NativeAdView adView = new NativeAdView(activity, null);
        TextView headline = new TextView(activity);
        adView.addView(headline);
        adView.setHeadlineView(headline);
        activity.setContentView(adView);
        adView.setNativeAd(ad);
        settle(100);
        // The unit's precision reading "estimated" shows that the paid event still reached the
        // unit.
        assertEquals("estimated", unit.getPredicatedPrecision());
        // The click reaches the adapter, which has no place to tell.
        headline.performClick();
        // No assertion follows, so the click passes as long as nothing throws.
        settle(100);
    }

    /** The myTarget screen leaves its views unfilled and stays, so it is not among these. */
    @Test
    public void aScreenStartedWithNoAdForItsPlacementClosesAtOnce() {
        // Each screen gets only a placement extra, with no ad loaded for it, and every screen
        // except myTarget must finish during setup.
        for (Object[] row : SCREENS) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) row[2];
            if (type == MyTargetNativeAdActivity.class) continue;
            Intent intent = new Intent().putExtra("placement", PLACEMENT);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            assertTrue(type.getSimpleName(), screen.isFinishing());
        }
    }
}
