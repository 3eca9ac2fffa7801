package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, which no registry here serves: the push service's
 * registration token. Like a registration, the token arrives on the main thread a second after it
 * is first asked for; until then getToken() answers null. The token is made here and kept
 * in the app's own preferences, so it lasts as long as the app's data.
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES = "push_registration";
    private static final String KEY_TOKEN = "token";
    private static final long REGISTRATION_MILLIS = 1000;

    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        final SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!preferences.contains(KEY_TOKEN)) {
                        // A random UUID stands in for the token, unlike Firebase, whose servers
                        // issue it.
                        preferences.edit().putString(KEY_TOKEN, UUID.randomUUID().toString()).apply();
                    }
                }
            }, REGISTRATION_MILLIS);
        }
        return token;
    }
}
