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

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
