/*
 * Gathers static one-line wrappers around Android calls, and the private constructor keeps the
 * class from being instantiated.
 */
package ru.rallerel.gelios.gogpsme.chat;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.activity.ComponentActivity;

public final class ApiModelHelper {
    private ApiModelHelper() {}

    /**
     * NotificationChannel exists only from API 26, so callers must check the version before
     * calling this.
     */
    public static NotificationChannel createChannel(String id,
                                                    CharSequence name,
                                                    int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The flags overload of registerReceiver exists from API 26, and ChatService calls this only
     * on those versions, using the two-argument form below them.
     */
    public static Intent registerReceiver(ChatService context,
                                          BroadcastReceiver receiver,
                                          IntentFilter filter,
                                          int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static void noop() {}

    public static boolean shouldShowRationale(ComponentActivity activity,
                                              String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
