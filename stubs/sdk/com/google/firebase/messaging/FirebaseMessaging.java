// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): hands
// out a registration token through real play-services Tasks. A token is made once (random) and
// kept until deleteToken(); the next getToken() then makes a new one.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private String mToken;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        synchronized (this) {
            if (mToken == null) {
                mToken = "fcm-" + UUID.randomUUID();
            }
            // The task is already complete when returned, while the SDK's completes later, once
            // the token is fetched.
            source.setResult(mToken);
        }
        return source.getTask();
    }

    public Task<Void> deleteToken() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            mToken = null;
        }
        source.setResult(null);
        return source.getTask();
    }
}
