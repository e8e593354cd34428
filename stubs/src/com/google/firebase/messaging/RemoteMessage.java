// Stand-in for Firebase's RemoteMessage: a push's fields, read from the bundle it arrives with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle mBundle;

    /**
     * @param bundle "from", the data entries (string values) and, for a notification message,
     *               "gcm.notification.body".
     */
    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : mBundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX))
                return new Notification(mBundle);
        }
        return null;
    }

    public static class Notification {

        private final String mBody;

        Notification(Bundle bundle) {
            // This stub reads only the body, while Firebase's Notification also reads the title
            // and other display fields from the same bundle.
            mBody = bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        public String getBody() {
            return mBody;
        }
    }
}
