/*
 * Launch screen that registers two notification channels on Android 8.0 and later. After a 1500 ms
 * delay it asks LoginManagerImpl whether the user is authorised and opens either the main or the
 * login screen. It then finishes itself, so Back does not return to the splash.
 */
package ru.rallerel.gelios.gogpsme.ui.activity

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import ru.rallerel.gelios.gogpsme.MainApp
import ru.rallerel.gelios.gogpsme.R
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl

class SplashScreenActivity : BaseThemeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Notification channels exist only from API 26. The channels are created again on every
        // launch, and the platform accepts an ID that is already registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            initChannel(applicationContext, notificationManager)
        }

        // The Handler posts to the thread that creates it, here the main thread, so the runnable
        // may start activities directly.
        Handler().postDelayed({
            // The authorisation state is checked when the splash delay ends
            val activityToStart: Intent = if (LoginManagerImpl.getInstance().isAuthorised()) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, LoginActivity::class.java)
            }
            startActivity(activityToStart)
            // Finishing removes the splash from the back stack.
            finish()
        }, 1500)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun initChannel(context: Context, notificationManager: NotificationManager) {
        // The raw sound is looked up by name at runtime, and the lookup returns 0 when no resource
        // has that name.
        val pushSoundId = resources.getIdentifier("push_sound", "raw", packageName)
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        var name = context.getString(R.string.notification_channel_name_def)
        var description = context.getString(R.string.def_notification_channel_description_def)
        // The first channel uses the default notification sound with vibration.
        var mChannel = NotificationChannel(
            MainApp.KEY_NOTIFICATION_CHANNEL_ID_DEF, name,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        mChannel.description = description
        mChannel.enableVibration(true)
        notificationManager.createNotificationChannel(mChannel)

        name = context.getString(R.string.notification_channel_name_with_sound)
        description = context.getString(R.string.def_notification_channel_description_other)
        // The second channel matches the first except for its ID, texts and custom sound.
        mChannel =
            NotificationChannel(
                MainApp.KEY_NOTIFICATION_CHANNEL_ID_OTHER,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
            )
        mChannel.description = description
        mChannel.enableVibration(true)
        mChannel.setSound(
            Uri.parse("android.resource://" + packageName + "/" + pushSoundId),
            audioAttributes
        )
        notificationManager.createNotificationChannel(mChannel)
    }
}
