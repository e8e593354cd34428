package ru.rallerel.gelios.gogpsme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;

/**
 * Turns FCM data messages into notifications, but only while the user is authorised and push
 * notifications are enabled in settings. Notification payloads are only logged.
 */
public class PushMessagingService extends PushInstanceIDService {

    private static final String PUSH_NOTIF_TAG = "psh_tg";
    private static final Logger logger = LoggerFactory.getLogger(PushMessagingService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        logger.debug("PushMessagingService From: " + remoteMessage.getFrom());

        if (!LoginManagerImpl.getInstance().isAuthorised())
            return;

        if (!MainPrefs.INSTANCE.getShowPushNotify())
            return;

        if (remoteMessage.getData().size() > 0) {
            logger.debug("PushMessagingService data: " + remoteMessage.getData());
            // "message" becomes the text. A "sound" of exactly "default" picks the default
            // channel; any other value, or none, picks the other channel.
            sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("sound"));
        }
        if (remoteMessage.getNotification() != null) {
            logger.debug("PushMessagingService Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String message, String sound) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(MainActivity.START_SCREEN, "notification");
        // FLAG_IMMUTABLE exists only from API 23, so older versions get no flag. Newer Android
        // versions reject a PendingIntent without a mutability flag. All notifications share this
        // pending intent, so it is not one-shot: each of them still opens the screen.
        int flag = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, notificationIntent,
                flag);

        String channelId = sound != null && sound.equals("default")
                ? MainApp.Companion.getKEY_NOTIFICATION_CHANNEL_ID_DEF()
                : MainApp.Companion.getKEY_NOTIFICATION_CHANNEL_ID_OTHER();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getNotificationRes())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Android below 8.0 has no notification channels, so sound and vibration are set on the
        // notification itself. From 8.0 on, the channel chosen above decides them.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (sound != null && sound.equals("default")) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                notificationBuilder.setSound(defaultSoundUri);
            } else {
                // The raw resource "push_sound" is looked up by name at runtime.
                int resourceId = getResources().getIdentifier("push_sound", "raw", getPackageName());
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + resourceId));
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The current time cut to int serves as the id, so each push gets its own notification
        // instead of replacing the previous one.
        notificationManager.notify(PUSH_NOTIF_TAG, (int) System.currentTimeMillis() /* ID of notification */, notificationBuilder.build());
    }

    private int getNotificationRes() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.mipmap.ic_status_bar : R.mipmap.ic_status_bar;
    }
}
