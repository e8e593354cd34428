/*
 * Sets up the app's shared services once per process start. It requests the messaging token in the
 * background and rebuilds logback so output goes to a daily rolling file and to logcat. It then
 * initializes the preference libraries and Realm, and wipes the database and stored credentials if
 * the schema needs migrating. The API module is configured only when a host is stored, old Cmd
 * records are cleared, and osmdroid settings are loaded. Realm's default configuration must be set
 * before the probe open and the Cmd cleanup, since both use the default instance.
 */
package ru.rallerel.gelios.gogpsme

import android.content.ContentValues.TAG
import android.content.Context
import android.os.Environment
import android.os.StrictMode
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.multidex.MultiDexApplication

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy

import com.chibatching.kotpref.Kotpref
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.pixplicity.easyprefs.library.Prefs

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.exceptions.RealmMigrationNeededException

import kotlin.jvm.JvmStatic

import org.osmdroid.config.Configuration
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import ru.rallerel.gelios.gogpsme.api.ApiModule
import ru.rallerel.gelios.gogpsme.chat.ChatInteractorImpl
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl
import ru.rallerel.gelios.gogpsme.mvp.model.entity.BaseModule
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Cmd

class MainApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Returns at once; the listener stores the token in MainPrefs later, whenever the task
        // completes.
        getFirebaseToken()
        initLoggerSystem()

        Kotpref.init(baseContext)

        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        // Realm.init must run before any builder or getDefaultInstance call;
        // deleteRealmIfMigrationNeeded drops the file instead of migrating when the schema
        // changed.
        Realm.init(baseContext)
        val configuration = RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .allowQueriesOnUiThread(true)
                .deleteRealmIfMigrationNeeded()
                .modules(BaseModule())
                .build()
        Realm.setDefaultConfiguration(configuration)

        // Here we try to open the realm to see will it call onMigration
        try {
            // Opening once checks the stored schema against BaseModule; the instance is closed
            // right away so no reference leaks.
            val realm = Realm.getDefaultInstance()
            realm?.close()
        } catch (ex: RealmMigrationNeededException) {
            // If realm must be migrated we can catch the exception and call Realm.deleteRealm()
            Realm.deleteRealm(configuration)
            // Clearing login and password after the database is deleted forces a fresh sign-in
            // against the empty store.
            MainPrefs.login = ""
            MainPrefs.password = ""
        }

        FirebaseApp.initializeApp(baseContext)

        if (!TextUtils.isEmpty(LoginManagerImpl.getInstance().dns)) {

            val url = String.format("https://%s/sdk/", LoginManagerImpl.getInstance().dns)
            val config = Config()
            ApiModule.getInstance().init(url, config)

        }
        ChatInteractorImpl.init(baseContext)
        LoadPhotoInteractorImpl.init(applicationContext)

        val realm = Realm.getDefaultInstance()
        // Removes every Cmd object on each start, inside a transaction on the UI thread, which the
        // configuration above allows.
        realm.executeTransaction { realm1 -> realm1.delete(Cmd::class.java) }
        realm.close()

        // set the osmdroid user agent
        Configuration.getInstance().userAgentValue = "ru.rallerel.gelios.gogpsme"

        // permitAll turns off StrictMode thread checks, so disk or network work on the main thread
        // is not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // osmdroid reads its cached settings from the default shared preferences, after the user
        // agent above is set.
        val ctx = applicationContext
        // load the osmdroid configuration from the default preferences
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))
    }


    /**
     * Init logback logging system
     */
    private fun initLoggerSystem() {

        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        val lc: LoggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        // reset drops appenders and levels from any earlier configuration, so those built below
        // are the only ones on root.
        lc.reset()

        // setup encoder
        val encoder = PatternLayoutEncoder()
        encoder.context = lc
        // Produces lines like "14:03:07.123 [main] INFO  some.Logger - text"; %logger{36}
        // abbreviates long names to about 36 characters.
        encoder.pattern = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"

        encoder.start()

        // setup rolling file appender
        val rollingAppender = RollingFileAppender<ILoggingEvent>()
        rollingAppender.context = lc

        val isSDPresent = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

        val rollingPolicy = TimeBasedRollingPolicy<Any>()

        // Prefers the app's external files directory when storage is mounted, otherwise internal
        // filesDir; %d{yyyy-MM-dd} gives one file per calendar day.
        if (isSDPresent && (Environment.getExternalStorageDirectory().exists() || Environment.getExternalStorageDirectory().mkdirs())) {
            val logDir = getExternalFilesDir(null)
            rollingPolicy.fileNamePattern = logDir?.path + "/%d{yyyy-MM-dd}.log"
        } else {
            rollingPolicy.fileNamePattern = filesDir.path + "/%d{yyyy-MM-dd}.log"
        }


        // With daily rollover, maxHistory 5 keeps five files, and cleanHistoryOnStart prunes older
        // ones at startup, not only at rollover.
        rollingPolicy.maxHistory = 5
        rollingPolicy.setCleanHistoryOnStart(true)
        // The policy needs its parent and a start before the appender starts, because the appender
        // takes its active file name from the policy.
        rollingPolicy.setParent(rollingAppender)
        rollingPolicy.context = lc
        rollingPolicy.start()
        rollingAppender.rollingPolicy = rollingPolicy

        rollingAppender.encoder = encoder

        rollingAppender.start()

        // setup encoder for android output
        val androidEncoder = PatternLayoutEncoder()
        androidEncoder.context = lc
        // Time and level are left out here because logcat records its own.
        androidEncoder.pattern = "[%thread] %msg%n"

        androidEncoder.start()

        // setup Android appender
        val androidAppender = LogcatAppender()
        androidAppender.context = lc
        androidAppender.encoder = androidEncoder

        androidAppender.start()

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        val root: ch.qos.logback.classic.Logger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
        // "ALL" lets every level, TRACE included, reach both appenders.
        root.level = Level.toLevel("ALL")
        root.addAppender(rollingAppender)
        root.addAppender(androidAppender)
    }

    private fun getFirebaseToken(){
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure the stored token is left unchanged.
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }
            val token = task.result
            MainPrefs.firebaseToken = token
            Log.d(TAG, "Token $token")
        })
    }




    companion object {

        /**
         * Notification channel ids, shared by the code that creates channels and posts
         * notifications.
         */
        val KEY_NOTIFICATION_CHANNEL_ID_DEF = "default_chanel"
        val KEY_NOTIFICATION_CHANNEL_ID_OTHER = "notification_chanel"

        /**
         * Hide software keyboard
         */
        @JvmStatic
        fun hideKeyboard(context: Context, view: View) {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED; the view
            // only supplies the window token.
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

}
