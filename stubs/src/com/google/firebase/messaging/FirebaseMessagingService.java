// Stand-in for Firebase's FirebaseMessagingService: a plain Service that hands MESSAGING_EVENT intents to onNewToken/onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    /** Action of the intent filter that registers a messaging service; a push arrives with it, its fields as extras. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Like the platform, runs the callbacks off the main thread, one intent at a time. */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String action = intent != null ? intent.getAction() : null;
                    if (ACTION_NEW_TOKEN.equals(action)) {
                        onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                    } else if (ACTION_MESSAGING_EVENT.equals(action)) {
                        Bundle extras = intent.getExtras();
                        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    /** Starts the service of this package that declares the MESSAGING_EVENT filter (the first, as the platform picks one) with the given intent. */
    static void dispatch(Context context, Intent intent) {
        Intent query = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(query, 0).subList(0, 1)) {
            try {
                context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
            } catch (IllegalStateException e) {
                // Background start not allowed now; the service gets nothing this time.
                Log.w("FirebaseMessaging", "can't start " + info.serviceInfo.name, e);
            }
        }
    }
}
