/*
 * Runs the app from its splash activity on a 360 by 640 dp xhdpi screen with native graphics,
 * checks that the login field already holds "demo", then submits the form. After that it waits
 * until the default Realm holds at least one Unit and captures the main screen.
 */
package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.ui.activity.LoginActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SplashScreenActivity;

/** The start: splash, the login screen with the seeded account, and the main screen after logging in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppRun {

    @Test
    public void startsOnTheLoginScreenAndLogsIn() throws Exception {
        grantPermissions();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        LoginActivity login = started(LoginActivity.class);
        picture(login, "start-login");
        assertEquals("demo", ((EditText) login.findViewById(R.id.login_text)).getText().toString());

        // The test types no password, so the login goes ahead with whatever the form already
        // holds; the Realm check that follows shows whether it led to stored units.
        login.findViewById(R.id.submit_button).performClick();
        MainActivity main = started(MainActivity.class);
        Realm realm = Realm.getDefaultInstance();
        waitUntil("units stored", () -> realm.where(Unit.class).count() > 0);
        assertFalse(realm.where(Unit.class).findAll().isEmpty());
        picture(main, "start-main");
    }
}
