// Stand-in for Firebase's FirebaseApp: the default app just holds the application context (no Google services here).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        sDefault = new FirebaseApp(context.getApplicationContext());
        return sDefault;
    }

    /** The default app; as Firebase's init provider does at process start, it is made for this process's application. */
    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null)
            initializeApp(android.app.ActivityThread.currentApplication());
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
