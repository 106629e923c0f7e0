/*
 * Hands token changes to FcmManager and turns every data message into a local notification. Each
 * message takes an id from a counter shared by the whole process. That id is both the notification
 * id and the PendingIntent request code, so each notification stays tied to its own intent. A
 * missing title or body leaves that part of the notification empty, and a missing url leaves out
 * the extra.
 */
package com.galbeto.core.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.galbeto.core.R;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives push messages and new tokens. A message's data (title, body, url, notifyType,
 * notifyTimestamp) becomes a notification on the app's channel whose tap opens the web view with
 * the extras url, notifyType (int) and notifyTimestamp (long).
 */
public class FcmService extends FirebaseMessagingService {
    /**
     * The seed is the clock masked to its low 28 bits, so it is non-negative and differs between
     * process starts, which lowers the chance of reusing an id that is still on screen from an
     * earlier run.
     */
    private static final AtomicInteger sNextId = new AtomicInteger((int) (System.currentTimeMillis() & 0xfffffff));

    @Override
    public void onNewToken(String token) {
        FcmManager.getInstance().onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        Intent intent = new Intent(this, WebViewActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses a
        // WebViewActivity already in the task and clears the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data.get("url") != null) {
            intent.putExtra("url", data.get("url"));
        }
        // WebViewActivity counts the click only when both are present.
        if (data.get("notifyType") != null && data.get("notifyTimestamp") != null) {
            // Both values arrive as strings in the data map and are parsed into the int and long
            // the activity reads.
            intent.putExtra("notifyType", Integer.parseInt(data.get("notifyType")));
            intent.putExtra("notifyTimestamp", Long.parseLong(data.get("notifyTimestamp")));
        }

        // A distinct id per message, also used as request code so each tap keeps its own extras.
        int notificationId = sNextId.incrementAndGet();
        // FLAG_IMMUTABLE fixes the intent and its extras once the PendingIntent is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);

        // With setAutoCancel the notification goes away when tapped; it is built on the channel id
        // from R.string.notification_channel_id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }
}
