// Stand-in for Firebase Cloud Messaging: issues this device's push token locally (no Play services or Google servers here).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private final Context mContext;

    private FirebaseMessaging(Context context) {
        mContext = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * The stored token, or a new random one, which is kept until deleteToken and handed to the
     * app's messaging services' onNewToken.
     */
    public Task<String> getToken() {
        String token;
        synchronized (FirebaseMessaging.class) {
            token = prefs().getString(KEY_TOKEN, null);
            if (token != null)
                return Tasks.forResult(token);
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs().edit().putString(KEY_TOKEN, token).commit();
        }
        FirebaseMessagingService.dispatch(mContext, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
        return Tasks.forResult(token);
    }

    public Task<Void> deleteToken() {
        synchronized (FirebaseMessaging.class) {
            prefs().edit().remove(KEY_TOKEN).commit();
        }
        return Tasks.forResult(null);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
