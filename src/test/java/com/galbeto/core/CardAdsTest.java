/*
 * Loads and shows feed ads through the bridge on the meeting-feed-native placement and checks the
 * card in ExtendedCardStackView. The checks cover visibility, layout order, tracker logs, closing
 * by swipe and hiding by hide_card_ad. Units come from the backend through the FullScreenAdsTest
 * helpers and are set before each ads_load. The second test drives one MaxNativeFeedAdapter
 * directly across two places to show that a reload for a new place drops the old place's ad.
 */
package com.galbeto.core;

import static com.galbeto.core.FullScreenAdsTest.setUnits;
import static com.galbeto.core.FullScreenAdsTest.status;
import static com.galbeto.core.FullScreenAdsTest.tracked;
import static com.galbeto.core.FullScreenAdsTest.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galbeto.core.mediation.adapter.MaxNativeFeedAdapter;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.view.ExtendedCardStackView;

import org.junit.Test;

import java.util.Arrays;

/** Job 15: feed ads as cards in the card stack of the web view screen. */
public class CardAdsTest extends AppTestCase {

    @Test
    public void cardIsShownInTheStackAndSwipingItAwayClosesIt() {
        // The backend serves these units when ads_load asks for the placement.
        setUnits("meeting-feed-native", unit(9100, "max-card-feed", "1081"));
        WebViewActivity activity = startApp();
        ExtendedCardStackView stack = activity.findViewById(R.id.card_stack_view);
        page(activity, "ads_load", "{\"placement\":\"meeting-feed-native\"}", 0);
        waitFor("loaded", () -> scripted(status("loaded", "meeting-feed-native")));
        // A preloader_time of 0 shows the ad with no preloader delay.
        page(activity, "ads_show", "{\"placement\":\"meeting-feed-native\",\"preloader_time\":0}", 0);
        waitFor("opened", () -> scripted(status("opened", "meeting-feed-native")));
        settle(100);
        assertEquals(View.VISIBLE, stack.getVisibility());
        TextView title = stack.findViewById(R.id.max_card_ad_title);
        assertEquals("MAX ad max-card-feed", title.getText().toString());
        // The config's template 2 puts the media first.
        View media = stack.findViewById(R.id.max_card_ad_media_container);
        assertEquals(0, ((android.view.ViewGroup) media.getParent()).indexOfChild(media));
        // The tracker entry carries the unit's placement id 1081, the group "default" and the
        // place id 108.
        waitFor("watched", () -> tracked("logAdWatched", 3).equals(Arrays.asList(Arrays.asList(1081, "default", 108))));
        // A click on the title is logged once as an ad click, with the same three values.
        title.performClick();
        settle(100);
        assertEquals(Arrays.asList(Arrays.asList(1081, "default", 108)), tracked("logAdClicked", 3));

        // Swiping is held back for 3 s after the card appears; then a drag to the right swipes it.
        settle(3000);
        // The drag starts at a quarter of the width and moves half the width to the right.
        drag(stack, stack.getWidth() / 2f);
        waitFor("closed", () -> scripted(status("closed", "meeting-feed-native")));
        assertEquals(View.GONE, stack.getVisibility());

        // An AdMob card, with the config's template 2 (the ad image behind the texts); the page hides it.
        setUnits("meeting-feed-native", unit(4800, "admob-card-feed", "1082"));
        // Cleared so the loaded and opened waits below match only the second ad's scripts, not
        // those left by the first.
        scripts().clear();
        page(activity, "ads_load", "{\"placement\":\"meeting-feed-native\"}", 0);
        waitFor("admob loaded", () -> scripted(status("loaded", "meeting-feed-native")));
        page(activity, "ads_show", "{\"placement\":\"meeting-feed-native\",\"preloader_time\":0}", 0);
        waitFor("admob opened", () -> scripted(status("opened", "meeting-feed-native")));
        settle(100);
        assertEquals(View.VISIBLE, stack.getVisibility());
        assertNotNull(stack.findViewById(R.id.image_background));
        assertEquals("AdMob ad admob-card-feed", ((TextView) stack.findViewById(R.id.app_title)).getText().toString());
        page(activity, "hide_card_ad", "{}", 0);
        // hide_card_ad hides the card within the call's own settle and, unlike a swipe, sends no
        // closed status.
        assertEquals(View.GONE, stack.getVisibility());
        assertFalse(scripted(status("closed", "meeting-feed-native")));
    }

    /** One MAX card adapter reloaded for another place destroys the first place's card and drops it. */
    @Test
    public void reloadForAnotherPlaceDropsTheFirstPlacesDestroyedCard() {
        WebViewActivity activity = startApp();
        // Both places are loaded through the page first, so both exist before the adapter is bound
        // to them.
        page(activity, "ads_load", "{\"placement\":\"meeting-feed-native\"}", 0);
        page(activity, "ads_load", "{\"placement\":\"fullscreen_feed\"}", 0);
        waitFor("loaded", () -> scripted(status("loaded", "meeting-feed-native")) && scripted(status("loaded", "fullscreen_feed")));
        AdsProviderUnit unit = new AdsProviderUnit(unit(9100, "max-card-shared", "1081"));
        MaxNativeFeedAdapter adapter = new MaxNativeFeedAdapter();
        // Binds the adapter to the first place. getAd then looks up the loaded ad by place name.
        adapter.init(activity, activity, unit, (AdsMediationBase) AdMediationProvider.getInstance().getOrCreate("meeting-feed-native"));
        adapter.loadAd();
        settle(100);
        assertNotNull(adapter.getAd("meeting-feed-native"));
        // The same adapter and unit are rebound to the second place and loaded again.
        adapter.init(activity, activity, unit, (AdsMediationBase) AdMediationProvider.getInstance().getOrCreate("fullscreen_feed"));
        adapter.loadAd();
        settle(100);
        assertNull(adapter.getAd("meeting-feed-native"));
    }

    /** A finger's slow drag across the view, to the right. */
    private static void drag(View view, float distance) {
        // Every event shares the same down time; the event times step from there.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 4f;
        float y = view.getHeight() / 4f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of one tenth of the distance each, 50 ms apart. For a 400 px wide view, x goes
        // from 100 to 300 in 20 px steps.
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, x + distance * step / 10, y, 0));
        }
        // The finger lifts 1500 ms after touching down, at the full distance.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, x + distance, y, 0));
        settle(200);
    }
}
