package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.gogpsme.ui.activity.ChangePassActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.LoginActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.RegistrationActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SplashScreenActivity;

/** The account jobs: logging in with a wrong password, the feedback menu, registering, changing the password, logging out. */
public class AccountTest extends AppRun {

    private static String text(int id) {
        return app().getString(id);
    }

    private static void type(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Clicks the view and waits for a toast; gives its text. */
    private static String clickForToast(android.app.Activity activity, int id) {
        org.robolectric.shadows.ShadowToast.reset();
        activity.findViewById(id).performClick();
        waitUntil("a toast", () -> latestToast() != null);
        return latestToast();
    }

    /** Logs in through the app's login manager; gives the error, or null when the login went through. */
    private static Throwable loginError(String login, String password) {
        try {
            logIn(login, password);
            return null;
        } catch (AssertionError e) {
            return e.getCause();
        }
    }

    /** Registers an account through the app's login manager, as the registration screen does (ends logged in). */
    private static void register(String login, String password) {
        grantPermissions();
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        LoginManagerImpl.getInstance().registerNewUser(login, password, login + "@example.com", "+100", Config.Servers.get(0).second)
                .subscribe(ok -> { }, e -> error[0] = e, () -> done[0] = true);
        waitUntil("registration of " + login, () -> done[0] || error[0] != null);
        assertNull(error[0]);
    }

    @Test
    public void wrongOrEmptyPasswordShowsTheAppsErrorText() {
        grantPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_text, "demo");
        for (String password : new String[]{"wrong", ""}) {
            type(login, R.id.pass_text, password);
            assertEquals(text(R.string.network_error_login_pass_dns), clickForToast(login, R.id.submit_button));
            assertTrue(login.findViewById(R.id.submit_button).isEnabled());
            assertFalse(LoginManagerImpl.getInstance().isAuthorised());
        }
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void feedbackMenuOpensItsIntents() {
        grantPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] opened = new Intent[4];
        for (int item = 0; item < 4; item++) {
            login.findViewById(R.id.feedback_button).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(4, dialog.getListView().getCount());
            dialog.getListView().performItemClick(null, item, item);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            opened[item] = shadowOf(app()).getNextStartedActivity();
            assertFalse(dialog.isShowing());
        }
        Intent email = opened[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, opened[0].getAction());
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(text(R.string.feedback_email_address), email.getData().getSchemeSpecificPart());
        assertEquals(text(R.string.feedback_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Viber and Telegram aren't installed here: a web link, and the store page of Telegram.
        assertEquals("http://viber.com/?id=" + text(R.string.feedback_viber_page_id), opened[1].getDataString());
        assertEquals("market://details?id=org.telegram.messenger", opened[2].getDataString());
        assertEquals(Intent.ACTION_VIEW, opened[3].getAction());
        assertEquals(text(R.string.feedback_facebook_messenger_page), opened[3].getDataString());
    }

    @Test
    public void registersAndIsLoggedIn() {
        grantPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registration_button).performClick();
        RegistrationActivity registration = started(RegistrationActivity.class);
        assertEquals(text(R.string.register), registration.getSupportActionBar().getTitle().toString());
        type(registration, R.id.login_text, "mila");
        type(registration, R.id.pass_text, "mila-pass");
        type(registration, R.id.mail_text, "mila@example.com");
        type(registration, R.id.phone_text, "+15550001");
        registration.findViewById(R.id.submit_button).performClick();
        started(MainActivity.class);

        assertEquals("mila", MainPrefs.INSTANCE.getLogin());
        assertEquals("mila-pass", MainPrefs.INSTANCE.getPassword());
        assertTrue(LoginManagerImpl.getInstance().isAuthorised());
        // The server holds the account with what the form sent.
        assertEquals("mila@example.com", ru.rallerel.gelios.gogpsme.api.ApiModule.getInstance().getApi()
                .getUserInfo("mila", "mila-pass", "en").toBlocking().first().body().get("email").getAsString());
        // A taken login is refused by the server.
        type(registration, R.id.pass_text, "other");
        assertEquals("Login already exists", clickForToast(registration, R.id.submit_button));
    }

    @Test
    public void registrationRefusesARefusedPermissionAndAMissingField() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent().putExtra(RegistrationActivity.BASE_SERVER_KEY, Config.Servers.get(0).second)).setup().get();
        type(registration, R.id.login_text, "nina");
        type(registration, R.id.pass_text, "nina-pass");
        type(registration, R.id.mail_text, "nina@example.com");
        type(registration, R.id.phone_text, "+15550002");
        registration.findViewById(R.id.submit_button).performClick();
        com.tbruyelle.rxpermissions.ShadowActivity ask = started(com.tbruyelle.rxpermissions.ShadowActivity.class);
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        org.robolectric.shadows.ShadowToast.reset();
        ask.onRequestPermissionsResult(42, asked, refused);
        waitUntil("a toast", () -> latestToast() != null);
        assertEquals(text(R.string.permission_error), latestToast());
        assertTrue(registration.findViewById(R.id.submit_button).isEnabled());

        grantPermissions();
        type(registration, R.id.phone_text, "");
        assertEquals(text(R.string.field_empty_error), clickForToast(registration, R.id.submit_button));
        assertNotNull(loginError("nina", "nina-pass"));
    }

    @Test
    public void changesThePasswordFromTheInfoTab() {
        register("kate", "first-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.change_pass_container).performClick();
        ChangePassActivity change = started(ChangePassActivity.class);
        TextInputLayout oldLayout = change.findViewById(R.id.change_pass_old_t_l);
        TextInputLayout confirmLayout = change.findViewById(R.id.change_pass_confirm_t_l);

        type(change, R.id.change_pass_new_pass, "second-pass");
        type(change, R.id.change_pass_confirm_pass, "second");
        assertFalse(change.findViewById(R.id.change_pass_button1).isEnabled());
        assertEquals(text(R.string.change_password_not_match_error), confirmLayout.getError().toString());
        type(change, R.id.change_pass_confirm_pass, "second-pass");
        assertTrue(change.findViewById(R.id.change_pass_button1).isEnabled());

        type(change, R.id.change_pass_old_pass, "not-mine");
        change.findViewById(R.id.change_pass_button1).performClick();
        waitUntil("the old password's error", () -> oldLayout.getError() != null);
        assertEquals(text(R.string.network_error_password), oldLayout.getError().toString());

        type(change, R.id.change_pass_old_pass, "first-pass");
        change.findViewById(R.id.change_pass_button1).performClick();
        waitUntil("the screen closes", change::isFinishing);
        assertEquals("second-pass", MainPrefs.INSTANCE.getPassword());
        assertNotNull(loginError("kate", "first-pass"));
        assertNull(loginError("kate", "second-pass"));
    }

    @Test
    public void logsOutFromTheInfoTab() {
        logIn("demo", "012017");
        String token = MainPrefs.INSTANCE.getFirebaseToken();
        assertFalse(token.isEmpty());
        // With a saved login the splash opens the main screen; after logging out, the login screen.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        MainActivity main = started(MainActivity.class);
        main.findViewById(R.id.logout_button).performClick();
        LoginActivity login = started(LoginActivity.class);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        started(LoginActivity.class);

        assertEquals("", MainPrefs.INSTANCE.getPassword());
        assertFalse(LoginManagerImpl.getInstance().isAuthorised());
        assertEquals("demo", ((EditText) login.findViewById(R.id.login_text)).getText().toString());
        // The server took the push token back (delete_token answers 1 only for a token it holds).
        waitUntil("delete_token", () -> MainPrefs.INSTANCE.getFirebaseToken().isEmpty());
    }
}
