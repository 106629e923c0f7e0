package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbeto.backend.BackendServer;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.Statistic;
import com.google.gson.JsonParser;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import cloud.itpub.api.PNDTracker;

/** Job 4: counters and V3 events pushed to statistic.push; the metrics providers. */
public class StatisticsTest extends AppTestCase {

    /**
     * Scans from the newest batch backwards, so the latest accepted push of that version wins;
     * null comes back when no push of that version was accepted.
     */
    private static BackendServer.StatBatch lastBatch(int version) {
        List<BackendServer.StatBatch> batches = backend.getStatBatches();
        for (int i = batches.size() - 1; i >= 0; i--) {
            if (batches.get(i).version == version) return batches.get(i);
        }
        return null;
    }

    @Test
    public void countersAndV3EventsArePushedTenSecondsLater() {
        // Taken before the start so the assertions measure this run's increase, whatever the
        // backend already holds for "42".
        int opens = backend.sumCounter("42");
        startApp();
        // The welcome screen counted the open and the first open; the tracker's deep link is a V3 event.
        PNDTracker.getInstance().deliverDeeplink("app://promo?a=1&b=<x>");
        settle(100);
        // Three events are held as possibly lost, yet 100 ms after the start the sum of "42" has
        // not moved: nothing has been pushed so early.
        assertEquals(3, Statistic.getInstance().getPossiblyLostEvents());
        assertEquals(opens, backend.sumCounter("42"));

        // Two separate statistic.push requests are awaited: the counter batch raises "42" by
        // exactly one, and a v=3 batch carries the deep link as an event's data field.
        waitFor("both pushes", () -> backend.sumCounter("42") == opens + 1 && backend.getEventsV3().stream()
                .anyMatch(e -> e.get("data") != null && e.get("data").getAsString().equals("app://promo?a=1&b=<x>")));
        BackendServer.StatBatch counters = lastBatch(1);
        // The newest counter batch holds exactly the three counters in any field order, and each
        // was pushed once with the value 1.
        assertEquals(3, counters.fields.size());
        assertTrue(counters.fields.containsAll(List.of("42", "1", "2186")));
        assertEquals(List.of("1", "1", "1"), counters.values);
        // Timestamps are expected in seconds; a millisecond value would be about a thousand times
        // too large and miss the one-minute window.
        long now = System.currentTimeMillis() / 1000;
        for (String timestamp : counters.timestamps) assertTrue(Math.abs(Long.parseLong(timestamp) - now) < 60);
        waitFor("lost counter down", () -> Statistic.getInstance().getPossiblyLostEvents() == 0);
    }

    /** Pushes that reached the backend (also refused ones) whose fields name the given text. */
    private static long pushes(String part) {
        // getRequests logs each request before the offline check, so dropped pushes count too; a
        // substring test fits both the comma list of v1 and the JSON array of v3.
        return backend.getRequests("statistic.push").stream().filter(r -> r.field("fields").contains(part)).count();
    }

    @Test
    public void failedPushesKeepTheirEventsForTheNextPush() {
        startApp();
        Statistic statistic = Statistic.getInstance();
        // Waits for the three start-up events so that the push below carries them.
        waitFor("counted", () -> statistic.getPossiblyLostEvents() == 3);
        // Taken before going offline so that the wait below sees the new, dropped push and not one
        // from start-up.
        long tried = pushes("2186");
        backend.setOffline(true);
        try {
            statistic.sendData();
            waitFor("failed push", () -> pushes("2186") > tried);
            settle(300);
            // After the failed push the three events must still be counted as possibly lost.
            assertEquals(3, statistic.getPossiblyLostEvents());
            statistic.addEventV3WithoutDelay(new HashMap<>(Map.of("name", "kept-v3")));
            // Sent without delay so this V3 push also happens while offline and fails.
            waitFor("failed V3 push", () -> pushes("kept-v3") > 0);
            settle(300);
        } finally {
            backend.setOffline(false);
        }
        // Back online, a plain sendData must carry the counters kept from the failed push.
        statistic.sendData();
        waitFor("lost counter down", () -> statistic.getPossiblyLostEvents() == 0);
        assertTrue(lastBatch(1).fields.containsAll(List.of("42", "1", "2186")));
        statistic.addEventV3WithoutDelay(new HashMap<>(Map.of("name", "next-v3")));
        waitFor("V3 push", () -> backend.getEventsV3().stream().anyMatch(e -> e.get("name").getAsString().equals("next-v3")));
        // The first V3 batch naming next-v3 must also hold kept-v3 ahead of it, so the event of
        // the failed push was kept and sent first.
        BackendServer.StatBatch batch = backend.getStatBatches().stream().filter(b -> b.version == 3
                && b.events.toString().contains("next-v3")).findFirst().get();
        assertEquals("[{\"name\":\"kept-v3\"},{\"name\":\"next-v3\"}]", batch.events.toString());
    }

    @Test
    public void eventsAddedWhileAPushIsInFlightStayForTheNextPush() {
        startApp();
        Statistic statistic = Statistic.getInstance();
        waitFor("counted", () -> statistic.getPossiblyLostEvents() == 3);
        // once lets the listener act only on the first statistic.push after it is armed; lateAdded
        // tells the test when the V3 side effect has finished.
        AtomicBoolean once = new AtomicBoolean();
        AtomicBoolean lateAdded = new AtomicBoolean();
        backend.setRequestListener(request -> {
            if (request.method.equals("statistic.push") && once.compareAndSet(false, true)) {
                // The listener runs on the server thread before the answer, so the event it adds
                // appears while that push is still in flight. On the V3 push it also holds the
                // answer for 300 ms; on the counter push it raises counter "late".
                if ("3".equals(request.field("v"))) {
                    statistic.addEventV3(new HashMap<>(Map.of("name", "late-v3")));
                    sleep(300);
                    lateAdded.set(true);
                } else {
                    statistic.increment("late", 1, 0);
                }
            }
        });
        // Taken before the counter push so the wait below sees this push's increase.
        int firstOpens = backend.sumCounter("2186");
        try {
            statistic.sendData();
            waitFor("counter push", () -> backend.sumCounter("2186") > firstOpens);
            settle(300);
            // Re-armed so that the V3 push started next takes the V3 branch of the listener.
            once.set(false);
            statistic.addEventV3WithoutDelay(new HashMap<>(Map.of("name", "sent-v3")));
            waitFor("V3 push answered", lateAdded::get);
            // Leaves time for the app to handle the answer to the held V3 push before the listener
            // is removed.
            settle(1000);
        } finally {
            backend.setRequestListener(null);
        }
        statistic.sendData();
        // The late counter must arrive in a later push exactly once: it was not in the push it was
        // added during, and it was not lost.
        waitFor("late counter", () -> backend.sumCounter("late") == 1);
        statistic.addEventV3WithoutDelay(new HashMap<>(Map.of("name", "then-v3")));
        waitFor("V3 push", () -> backend.getEventsV3().stream().anyMatch(e -> e.get("name").getAsString().equals("then-v3")));
        // Among all V3 events these three must come in this order, each once: late-v3 after the
        // push it was added during, and ahead of then-v3.
        List<String> names = List.of("sent-v3", "late-v3", "then-v3");
        assertEquals(names, backend.getEventsV3().stream().map(e -> e.get("name").getAsString())
                .filter(names::contains).collect(Collectors.toList()));
    }

    @Test
    public void metricsGoToYandexUntilTheConfigDisablesIt() {
        // Kept so that a page message can be posted to the running screen after the disabled
        // config has been applied.
        WebViewActivity activity = startApp();
        backend.setConfig("disableYaMetricsLogging", JsonParser.parseString("true"));
        try {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            waitForStarted(welcome, WebViewActivity.class);
        } finally {
            backend.setConfig("disableYaMetricsLogging", JsonParser.parseString("false"));
        }
        // Neither a page metrica_stat message nor a direct send to ALL providers may add a
        // reported Yandex event.
        int after = YandexMetrica.getReportedEvents().size();
        page(activity, "metrica_stat", "{\"category\":\"PAGE\",\"event\":\"hidden\"}", 2);
        MetricaManager.getInstance().send("ALL", "providers");
        assertEquals(after, YandexMetrica.getReportedEvents().size());
    }
}
