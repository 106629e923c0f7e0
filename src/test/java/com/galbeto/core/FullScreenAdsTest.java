/*
 * Drives full-screen ads through the page's bridge calls. ads_load makes the app ask the backend
 * for the placement's units and try them in order. The app reports each outcome through
 * ads_update_status scripts that status() rebuilds character for character. ads_show shows a
 * CustomProgressDialog for preloader_time, then the ad, and the tracker logs each step. The static
 * helpers here are shared with CardAdsTest, and the place ids in tracker entries come from the
 * app's config.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.galbeto.backend.BackendRequest;
import com.galbeto.core.mediation.adapter.AdMobInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.view.CustomProgressDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cloud.itpub.api.PNDTracker;

/** Job 12: full-screen ads from the page (ads_load, ads_status, ads_show, ads_intent*), every network. */
public class FullScreenAdsTest extends AppTestCase {

    /**
     * provider_placement_id is derived as "pp-" plus the block id. ad_group "default" is what the
     * tracker entries carry as their second argument.
     */
    static JsonObject unit(int providerId, String blockId, String placementId) {
        JsonObject unit = new JsonObject();
        unit.addProperty("provider_id", providerId);
        unit.addProperty("block_id", blockId);
        unit.addProperty("provider_placement_id", "pp-" + blockId);
        unit.addProperty("placement_id", placementId);
        unit.addProperty("provider_title", "net" + providerId);
        unit.addProperty("ad_group", "default");
        return unit;
    }

    /**
     * The units are tried in the order given here.
     */
    static void setUnits(String placement, JsonObject... units) {
        JsonArray list = new JsonArray();
        for (JsonObject unit : units) list.add(unit);
        backend.setUnits(placement, list);
    }

    static String status(String status, String placement) {
        // Only the exact text the app evaluates matches, spaces and quotes included.
        return String.format("invokeMethod('ads_update_status', { 'status': '%s', 'placement': '%s' })", status, placement);
    }

    static int count(String part) {
        int count = 0;
        // Counts matching scripts, not matches within one script.
        for (String script : scripts()) if (script.contains(part)) count++;
        return count;
    }

    /** The tracker's calls of one kind, each as its first arguments (unit placement id, group, place id). */
    static List<List<Object>> tracked(String name, int args) {
        List<List<Object>> calls = new ArrayList<>();
        for (PNDTracker.Entry entry : PNDTracker.getInstance().getLoggedEvents()) {
            // subList fails if an entry has fewer arguments than asked for. The copy keeps the
            // result independent of the tracker's list.
            if (entry.name.equals(name)) calls.add(new ArrayList<>(entry.args.subList(0, args)));
        }
        return calls;
    }

    static void load(WebViewActivity activity, String placement) {
        page(activity, "ads_load", "{\"placement\":\"" + placement + "\"}", 0);
    }

    static void show(WebViewActivity activity, String placement, int preloaderMs) {
        page(activity, "ads_show", "{\"placement\":\"" + placement + "\",\"preloader_time\":" + preloaderMs + "}", 0);
    }

    @Test
    public void pageLoadsAdmobInterstitialAndShowsItAfterThePreloader() {
        setUnits("fullscreen_feed", unit(46, "admob-int-feed", "1012"));
        WebViewActivity activity = startApp();
        load(activity, "fullscreen_feed");
        waitFor("loaded", () -> scripted(status("loaded", "fullscreen_feed")));
        List<BackendRequest> requests = backend.getRequests("meeting.getUnitsForPlacement");
        // The unit request carries the page's placement name as placement_group.
        assertEquals("fullscreen_feed", requests.get(requests.size() - 1).field("placement_group"));
        page(activity, "ads_status", "{\"placement\":\"fullscreen_feed\"}", 7);
        // Before a show the placement reports ad_loaded; after it, shown.
        assertTrue(scripted("callback(7, {'ad_placement_status': 'ad_loaded'})"));

        // With a 1000 ms preloader, the dialog is already showing after the call's 200 ms settle,
        // but the ad has not opened yet.
        show(activity, "fullscreen_feed", 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomProgressDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.ad_preloader_text),
                ((TextView) dialog.findViewById(R.id.progress_title)).getText().toString());
        assertFalse(scripted(status("opened", "fullscreen_feed")));
        // A closed status means the preloader ran out and the ad was shown; opened must have been
        // sent before it.
        waitFor("closed", () -> scripted(status("closed", "fullscreen_feed")));
        assertTrue(scripted(status("opened", "fullscreen_feed")));
        assertFalse(dialog.isShowing());
        // The unit's placement id, then the place's id from the config's advert.placements.
        assertEquals(Arrays.asList(Arrays.asList(1012, "default", 101, "AdMob", "admob-int-feed")), tracked("logAdDisplayed", 5));
        assertEquals(Arrays.asList(Arrays.asList(1012, "default", 101)), tracked("logAdWatched", 3));
        page(activity, "ads_status", "{\"placement\":\"fullscreen_feed\"}", 8);
        assertTrue(scripted("callback(8, {'ad_placement_status': 'shown'})"));
    }

    /** The adapter wires its callbacks even without a place; the paid event still stores the revenue. */
    @Test
    public void admobInterstitialWithoutAPlaceStoresItsPaidEvent() {
        // A plain Activity with a null mediation gives the adapter no place to report to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsProviderUnit unit = new AdsProviderUnit(unit(46, "admob-int-alone", "1013"));
        AdMobInterstitialAdsMediationAdapter adapter = new AdMobInterstitialAdsMediationAdapter();
        adapter.init(activity, activity, unit, null);
        adapter.loadAd();
        settle(100);
        adapter.getAd().show(activity);
        settle(100);
        // The paid event alone sets the unit's precision to "estimated".
        assertEquals("estimated", unit.getPredicatedPrecision());
    }

    @Test
    public void failingUnitMovesTheChainOnAndTheEndOfTheChainFailsThePlace() {
        // The first unit in each chain has an empty block id, and the test expects it to fail to
        // load.
        setUnits("fullscreen_feed", unit(46, "", "1011"), unit(90, "max-int-feed", "1012"));
        setUnits("fullscreen_profile", unit(17, "", "1021"), unit(42, "", "1022"));
        WebViewActivity activity = startApp();
        load(activity, "fullscreen_feed");
        waitFor("loaded", () -> scripted(status("loaded", "fullscreen_feed")));
        // Exactly one provider_failed for the feed: the first unit fails and the second loads.
        assertEquals(1, count("invokeMethod('provider_failed', { 'placement': 'fullscreen_feed' })"));
        assertEquals(Arrays.asList(Arrays.asList(1012, "default")), tracked("logAdLoaded", 2));

        load(activity, "fullscreen_profile");
        waitFor("failed", () -> scripted(status("failed", "fullscreen_profile"))
                && count("invokeMethod('provider_failed', { 'placement': 'fullscreen_profile' })") == 2);
        assertFalse(scripted(status("loaded", "fullscreen_profile")));
        // Both units failed, yet only the last unit, 1022, is expected in logAdLoadFailed.
        assertEquals(Arrays.asList(Arrays.asList(1022, "default")), tracked("logAdLoadFailed", 2));

        // Nothing is loaded: no preloader, nothing shows; neither does a place never loaded.
        show(activity, "fullscreen_profile", 1000);
        show(activity, "fullscreen_after_message", 1000);
        // 1500 ms outlasts the 1000 ms preloader, so a show would have opened by now.
        settle(1500);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, count("'status': 'opened'"));
        assertTrue(tracked("logAdDisplayed", 1).isEmpty());
    }

    @Test
    public void fakePlacementsAreLoggedWithTheirIdsFromTheConfig() {
        setUnits("fullscreen_tab_navigation", unit(90, "max-int-tab", "1041"));
        WebViewActivity activity = startApp();
        load(activity, "fullscreen_tab_navigation");
        waitFor("loaded", () -> scripted(status("loaded", "fullscreen_tab_navigation")));
        // fullscreen_feed as the fake placement is logged with place id 101.
        page(activity, "ads_intent", "{\"placement\":\"fullscreen_tab_navigation\",\"fakePlacement\":\"fullscreen_feed\"}", 0);
        // An empty fakePlacement is expected to log place id 104.
        page(activity, "ads_intent_suppressed", "{\"placement\":\"fullscreen_tab_navigation\",\"fakePlacement\":\"\"}", 0);
        // A name the placements map lacks falls back to the unit's placement id.
        page(activity, "ads_intent_suppressed", "{\"placement\":\"fullscreen_tab_navigation\",\"fakePlacement\":\"no-such-place\"}", 0);
        assertEquals(Arrays.asList(Arrays.asList(1041, "default", 101)), tracked("logAdIntent", 3));
        assertEquals(Arrays.asList(Arrays.asList(1041, "default", 104), Arrays.asList(1041, "default", 1041)),
                tracked("logAdIntentSuppressed", 3));

        // The fake placement on ads_show decides the logged place: fullscreen_profile gives 102.
        page(activity, "ads_show", "{\"placement\":\"fullscreen_tab_navigation\",\"fakePlacement\":\"fullscreen_profile\",\"preloader_time\":0}", 0);
        waitFor("closed", () -> scripted(status("closed", "fullscreen_tab_navigation")));
        assertEquals(Arrays.asList(Arrays.asList(1041, "default", 102)), tracked("logAdDisplayed", 3));
        assertEquals(Arrays.asList(Arrays.asList(1041, "default", 102)), tracked("logAdWatched", 3));
    }

    @Test
    public void everyOtherNetworkShowsItsInterstitialOrRewardedAd() {
        // Yandex, Facebook, MAX rewarded, Mintegral, Unity, Bigo, in turn on one place.
        int[] providers = {17, 42, 89, 113, 64, 13402};
        WebViewActivity activity = startApp();
        for (int i = 0; i < providers.length; i++) {
            // Each round gets its own placement id, 2000 to 2005.
            int placementId = 2000 + i;
            setUnits("fullscreen_after_message", unit(providers[i], "unit-" + providers[i], String.valueOf(placementId)));
            // Cleared so this round's waits can't match scripts from the previous round.
            scripts().clear();
            load(activity, "fullscreen_after_message");
            waitFor(providers[i] + " loaded", () -> scripted(status("loaded", "fullscreen_after_message")));
            show(activity, "fullscreen_after_message", 0);
            waitFor(providers[i] + " closed", () -> scripted(status("closed", "fullscreen_after_message")));
            assertTrue(providers[i] + " opened", scripted(status("opened", "fullscreen_after_message")));
            List<Object> expected = Arrays.asList(placementId, "default", 103);
            // The tracker lists grow by one entry per round, so get(i) is this round's. For
            // example, round i = 2 expects [2002, "default", 103].
            assertEquals(providers[i] + " displayed", expected, tracked("logAdDisplayed", 3).get(i));
            assertEquals(providers[i] + " watched", expected, tracked("logAdWatched", 3).get(i));
        }
    }

    @Test
    public void expiredBigoAdReportsTheFailureInsteadOfAShow() {
        setUnits("super-like-reward", unit(13402, "bigo-int-like", "1071"));
        WebViewActivity activity = startApp();
        load(activity, "super-like-reward");
        waitFor("loaded", () -> scripted(status("loaded", "super-like-reward")));
        // The earlier count is kept so only this show's failure is measured.
        int failures = preloadFailures("1071");
        // Bigo ads expire an hour after loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        show(activity, "super-like-reward", 0);
        settle(1000);
        assertFalse(scripted(status("opened", "super-like-reward")));
        assertTrue(tracked("logAdDisplayed", 1).isEmpty());
        // The show adds exactly one placement_preload_fail for 1071 in place of a display.
        assertEquals(failures + 1, preloadFailures("1071"));
    }

    private static int preloadFailures(String placementId) {
        int count = 0;
        for (YandexMetrica.Event event : YandexMetrica.getReportedEvents()) {
            // Events without attributes are skipped. The placement id is compared as the string
            // "1071".
            Object params = event.attributes == null ? null : event.attributes.get("placement_preload_fail");
            if (params instanceof Map && placementId.equals(((Map<?, ?>) params).get("placement_id"))) count++;
        }
        return count;
    }
}
