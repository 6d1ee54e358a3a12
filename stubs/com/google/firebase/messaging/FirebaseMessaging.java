// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): FirebaseMessaging,
// the install's registration token only. The token is made once at random and kept in the app's
// SharedPreferences (file "com.google.firebase.messaging", key "token"), so it stays the same for
// the install. Tasks complete on the main looper.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final String PREFS_NAME = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseMessaging instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        final String token = installToken();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(token);
            }
        });
        return source.getTask();
    }

    private synchronized String installToken() {
        SharedPreferences prefs = applicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = newToken();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static String newToken() {
        byte[] id = new byte[16];
        byte[] secret = new byte[105];
        RANDOM.nextBytes(id);
        RANDOM.nextBytes(secret);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString(id, flags) + ":APA91b" + Base64.encodeToString(secret, flags);
    }

    /** The running application, as the real library finds it through FirebaseApp. */
    private static Context applicationContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
