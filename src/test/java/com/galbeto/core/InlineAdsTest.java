/*
 * Drives the inline ad container of a started WebViewActivity through page calls and the backend's
 * unit lists, checking what text the container shows as units change, run out, are hidden and are
 * shown again. Places come from the AdMediationProvider singleton and outlive a single test, so
 * @After puts both placements' units back from the settings file. The texts helper flattens every
 * TextView under a view into newline-ended lines, so assertions can compare against the
 * placeholder string or search for a block id.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galbeto.core.mediation.adapter.MaxNativeInlineBannerAdapter;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.mediation.place.IMediationPlaceable;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 14: the inline places the page loads with ads_load_inline, their rotation, placeholder, hide and show. */
public class InlineAdsTest extends AppTestCase {
    /**
     * The page loads placement inline_bottom_bar, but its units are set under this key; the first
     * test only passes if both name the same place.
     */
    private static final String BOTTOM = "inline_page_bottom";
    private static final String CHAT = "inline-nativ-chat";
    /**
     * Each provider gets its own block id, 70000 plus the id, so provider 11 shows "70011" and
     * 13403 shows "83403".
     */
    private static final int[] PROVIDERS = {11, 20, 45, 48, 7, 91, 88, 114, 65, 13403, 13400};

    @After
    public void restoreUnits() {
        NativeAdScreensTest.restoreUnits(BOTTOM, CHAT);
    }

    /** Every text the container's views show. */
    private static String texts(View view) {
        // A TextView gives its text plus a newline, and a ViewGroup joins its children depth-first
        // in child order. Any other view gives "", so an empty container yields "".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * The backend's request log only grows, so counts taken at two moments show whether loads
     * happened between them.
     */
    private static int unitRequests() {
        return backend.getRequests("meeting.getUnitsForPlacement").size();
    }

    @Test
    public void placesRotateThroughTheirUnitsWithPlaceholderFallbackAndHideAndShow() {
        WebViewActivity web = startApp();
        ViewGroup container = web.findViewById(R.id.inline_ads_container);
        String placeholder = web.getString(R.string.ads_a_placeholder) + "\n";

        // Each reload of the bottom bar asks for its units again and shows whichever unit is there now.
        page(web, "ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":1000}", 0);
        // Each pass swaps in one unit of the next provider, and the 1000 ms interval makes the
        // place reload and show it. A child count of one shows the new ad view replaced the old
        // one instead of stacking on it.
        for (int provider : PROVIDERS) {
            String block = String.valueOf(70000 + provider);
            backend.setUnits(BOTTOM, NativeAdScreensTest.units(provider, block));
            waitFor("the view of provider " + provider, () -> texts(container).contains(block));
            assertEquals(1, container.getChildCount());
        }

        // The bottom bar's last loads find no unit; then the chat place, which has none either.
        backend.setUnits(BOTTOM, new JsonArray());
        backend.setUnits(CHAT, new JsonArray());
        // The sleep and settle let a bottom bar reload already under way finish against the empty
        // list before the chat place is loaded.
        sleep(300);
        settle(1000);
        page(web, "ads_load_inline", "{\"placement\":\"inline-nativ-chat\",\"interval\":1000}", 0);
        // With no unit the placeholder is the container's only text. The check after 2000 ms, two
        // intervals, shows that later reloads keep it.
        assertEquals(placeholder, texts(container));
        settle(2000);
        assertEquals(placeholder, texts(container));

        page(web, "ads_inline_hide", "{}", 0);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        // With a 1000 ms interval, 3000 ms would hold about three reloads, so an unchanged request
        // count shows that hide also stopped the reload timer.
        sleep(300);
        settle(100);
        int requests = unitRequests();
        settle(3000);
        assertEquals(requests, unitRequests());

        // The unit is set before show, so the first load after show finds the provider 20 unit,
        // whose view holds "myTarget ad 7777".
        backend.setUnits(CHAT, NativeAdScreensTest.units(20, "7777"));
        page(web, "ads_inline_show", "{}", 0);
        assertEquals(View.VISIBLE, container.getVisibility());
        waitFor("the chat's ad", () -> texts(container).contains("myTarget ad 7777"));
    }

    /** A new screen's container takes each place's placeholder from the old screen's container. */
    @Test
    public void placeholderMovesToTheContainerOfANewScreen() {
        // For each place a second showPseudoView call leaves the first container empty, so one
        // placeholder view per place moves instead of being copied.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String placement : new String[]{"inline_bottom_bar", CHAT}) {
            IMediationPlaceable place = AdMediationProvider.getInstance().getOrCreate(placement);
            ViewGroup old = new FrameLayout(activity);
            ViewGroup container = new FrameLayout(activity);
            place.showPseudoView(activity, old);
            place.showPseudoView(activity, container);
            assertEquals(0, old.getChildCount());
            assertEquals(activity.getString(R.string.ads_a_placeholder) + "\n", texts(container));
        }
    }

    /** A MAX native reload that fails leaves no destroyed view under the place. */
    @Test
    public void failedMaxNativeReloadLeavesNoDestroyedViewForThePlace() {
        WebViewActivity web = startApp();
        ViewGroup container = web.findViewById(R.id.inline_ads_container);
        // The 60000 ms interval keeps the place from reloading on its own, so only the adapter's
        // two explicit loads act on it.
        page(web, "ads_load_inline", "{\"placement\":\"inline_bottom_bar\",\"interval\":60000}", 0);
        waitFor("the bottom bar's ad", () -> texts(container).contains("R-M-content-bottom"));
        AdsMediationBase place = (AdsMediationBase) AdMediationProvider.getInstance().getOrCreate("inline_bottom_bar");
        // The same attributes object is edited later, so both inits share its other fields.
        JsonObject attributes = NativeAdScreensTest.units(88, "max-native-bottom").get(0).getAsJsonObject();
        MaxNativeInlineBannerAdapter adapter = new MaxNativeInlineBannerAdapter();
        adapter.init(web, web, new AdsProviderUnit(attributes), place);
        adapter.loadAd();
        settle(100);
        assertNotNull(adapter.getAd(place.getPlaceId()));
        // Blanking block_id makes the second load fail, and the null ad after it shows that the
        // adapter keeps no view for the place.
        attributes.addProperty("block_id", "");
        adapter.init(web, web, new AdsProviderUnit(attributes), place);
        adapter.loadAd();
        settle(100);
        assertNull(adapter.getAd(place.getPlaceId()));
    }
}
