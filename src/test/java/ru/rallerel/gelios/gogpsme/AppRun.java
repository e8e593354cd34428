package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import trackerserver.TrackerServer;

/**
 * Runs the app as its host would: the tracking server's replacement on a free loopback port (the app's
 * "server.address" setting points at it), the app's own MainApp, and activities driven through their views.
 * Each test class runs in a JVM of its own, so the app's singletons start clean. The server speaks TLS in this
 * same JVM, whose JDK TLS code fails under Robolectric's Conscrypt provider, so Conscrypt stays off; the JVM
 * trusts the server's key (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppRun {

    protected static TrackerServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TrackerServer();
        System.setProperty("server.address", "127.0.0.1:" + server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The platform creates the manifest's content providers when the app starts; Robolectric leaves that to the test. */
    @Before
    public void installProviders() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (moving its clock on) until the condition holds; the app's Rx work runs on its own threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Waits for the app to start an activity of the given class and creates it with that intent. */
    protected static <T extends Activity> T started(Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Logs in with the given account through the app's login manager, as the login screen does. */
    protected static void logIn(String login, String password) {
        grantPermissions();
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        LoginManagerImpl.getInstance().setCredentials(login, password, Config.Servers.get(0).second)
                .subscribe(ok -> { }, e -> error[0] = e, () -> done[0] = true);
        waitUntil("login of " + login, () -> done[0] || error[0] != null);
        if (error[0] != null) {
            throw new AssertionError("login failed", error[0]);
        }
        // As the login screen does once storage may be written: the app's files go to its own folder
        // (after logging in, which clears the settings when the account changes).
        MainPrefs.INSTANCE.setAppDir(app().getExternalFilesDir(null).getPath());
    }

    /** Asks the server replacement over its own API, as the demo account. */
    protected static JsonElement svc(String svc, String params) {
        try {
            URL url = new URL("https://" + System.getProperty("server.address") + "/sdk/?svc=" + svc
                    + "&login=demo&pass=012017&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8));
            try (InputStream in = url.openStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(svc, e);
        }
    }

    /** The unit's command history as the server keeps it. */
    protected static List<String> commands(long unit) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : svc("get_cmd_history", "{\"id_unit\":" + unit + "}").getAsJsonArray()) {
            list.add(e.getAsJsonObject().get("text_cmd").getAsString());
        }
        return list;
    }

    protected static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        if (text == null && toast.getView() != null) {
            TextView view = findText(toast.getView());
            text = view == null ? null : view.getText().toString();
        }
        return text;
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into target/NAME.png so a person can look at the screen. */
    protected static void picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
