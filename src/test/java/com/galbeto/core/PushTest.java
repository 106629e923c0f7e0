/*
 * Checks push token registration through the page's save_token and update_push_token calls against
 * the local backend. It also checks that an FCM message handed to FcmService becomes a
 * notification whose tap reopens WebViewActivity and is counted in metrics and statistics. Counts
 * of requests, tokens and events are taken before each action and compared as deltas, since the
 * backend and reporters may already hold earlier entries.
 */
package com.galbeto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.galbeto.backend.BackendServer;
import com.galbeto.core.fcm.FcmService;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.Statistic;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 10: the push token is registered with the backend; a message becomes a notification that opens the web view. */
public class PushTest extends AppTestCase {

    @Test
    public void pushTokenIsRegisteredOnceAndAgainAfterRenew() {
        WebViewActivity activity = startApp();
        BackendServer.Session session = backend.issueSession();
        int before = backend.getPushTokens().size();
        int sent = backend.getRequests("user.setPushToken").size();
        // A failed registration is not marked as sent, so the next save_token sends again.
        backend.failNext("user.setPushToken", 1);
        page(activity, "save_token", "{\"token\":\"" + session.token + "\"}", 1);
        // The failed request is seen by the backend, but after a settle no token has been stored.
        waitFor("failed registration", () -> backend.getRequests("user.setPushToken").size() == sent + 1);
        settle(200);
        assertEquals(before, backend.getPushTokens().size());
        // The repeated save_token sends again and, on success, sets SENT_TOKEN_TO_SERVER; the
        // stored registration id is the token the backend received.
        page(activity, "save_token", "{\"token\":\"" + session.token + "\"}", 2);
        waitFor("registration", () -> SharedPrefs.getInstance().getBoolean(SharedPrefs.SENT_TOKEN_TO_SERVER));
        String first = SharedPrefs.getInstance().getRegistrationId();
        assertEquals(first, backend.getPushTokens().get(before));
        // The successful request is the second one after the baseline and carries the page's
        // session token as access_token.
        assertEquals(session.token, backend.getRequests("user.setPushToken").get(sent + 1).field("access_token"));

        // With the token marked as sent, a third save_token makes no request, so the count stays
        // at sent + 2.
        page(activity, "save_token", "{\"token\":\"" + session.token + "\"}", 3);
        settle(500);
        assertEquals(sent + 2, backend.getRequests("user.setPushToken").size());

        // update_push_token gets a new registration id, registers it and keeps it. That makes two
        // new backend tokens since the baseline, the second different from the first.
        page(activity, "update_push_token", "{}", 4);
        waitFor("new token", () -> backend.getPushTokens().size() == before + 2);
        String second = backend.getPushTokens().get(before + 1);
        assertNotEquals(first, second);
        waitFor("new token kept", () -> second.equals(SharedPrefs.getInstance().getRegistrationId()));
    }

    @Test
    public void messageBecomesNotificationWhoseTapOpensWebViewAndIsCounted() {
        startApp();
        Application app = RuntimeEnvironment.getApplication();
        // One message with notifyType and a timestamp, and one without, so the counted and
        // uncounted paths can be told apart.
        receive("/app/chat/5", "3", "1700000000");
        receive("/app/likes/", null, null);
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, all.size());
        // The order of notifications is not relied on; the chat one is found by its body text.
        Notification chat = all.get(0).extras.getString(Notification.EXTRA_TEXT).equals("body /app/chat/5") ? all.get(0) : all.get(1);
        assertEquals(app.getString(R.string.notification_channel_id), chat.getChannelId());
        assertEquals("title /app/chat/5", chat.extras.getString(Notification.EXTRA_TITLE));

        // Each notification keeps its own extras; the one without notifyType is not counted.
        Intent likes = shadowOf((all.get(0) == chat ? all.get(1) : all.get(0)).contentIntent).getSavedIntent();
        assertEquals("/app/likes/", likes.getStringExtra("url"));
        assertFalse(likes.hasExtra("notifyType"));

        // The tap's intent targets WebViewActivity, with the string extras parsed to an int
        // notifyType of 3 and a long timestamp.
        Intent tap = tap(chat);
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("notifyType", 0));
        assertEquals(1700000000L, tap.getLongExtra("notifyTimestamp", 0));
        // Baselines are taken before the activity opens, because opening it is what reports the
        // click.
        int lost = Statistic.getInstance().getPossiblyLostEvents();
        int yandex = YandexMetrica.getReportedEvents().size();
        WebViewActivity opened = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get();
        WebView webView = opened.findViewById(R.id.webView_login);
        // The message's url path is loaded under the web view's host.
        assertEquals("https://localhost:18443/app/chat/5", shadowOf(webView).getLastLoadedUrl());
        boolean metric = false;
        // Only events reported after the baseline are scanned. The click key carries the notify
        // type, giving click_3 here.
        for (YandexMetrica.Event event : YandexMetrica.getReportedEvents().subList(yandex, YandexMetrica.getReportedEvents().size())) {
            metric |= event.name.equals("NOTIFICATIONS") && event.attributes.containsKey("click_3");
        }
        assertTrue(metric);
        // The click waits as one pending statistic event until sendData flushes it. The backend's
        // 5203 counter then reaches 1, and that batch's timestamp for 5203 is the message's
        // notifyTimestamp.
        waitFor("counted", () -> Statistic.getInstance().getPossiblyLostEvents() == lost + 1);
        Statistic.getInstance().sendData();
        waitFor("statistic.push", () -> backend.sumCounter("5203") == 1);
        BackendServer.StatBatch batch = backend.getStatBatches().get(backend.getStatBatches().size() - 1);
        assertEquals("1700000000", batch.timestamps.get(batch.fields.indexOf("5203")));
    }

    /**
     * Builds the intent FCM delivers and runs the service through create, one startCommand and
     * destroy; notifyType and notifyTimestamp are added only together.
     */
    private static void receive(String url, String notifyType, String notifyTimestamp) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "title " + url).putExtra("body", "body " + url).putExtra("url", url);
        if (notifyType != null) message.putExtra("notifyType", notifyType).putExtra("notifyTimestamp", notifyTimestamp);
        Robolectric.buildService(FcmService.class, message).create().startCommand(0, 1).destroy();
    }

    private static Intent tap(Notification notification) {
        try {
            // Sends the PendingIntent as a tap would; its checked exception is rethrown as an
            // assertion failure.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The activity the notification started is read from the application's queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
