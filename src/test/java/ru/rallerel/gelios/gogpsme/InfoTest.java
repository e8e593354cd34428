/*
 * Exercises the Info tab of MainActivity under Robolectric after logging in as the demo account.
 * openInfoTab builds the activity, selects the fourth tab and waits until the profile shows the
 * login; closeScreen unregisters the test and destroys the activity. The test object subscribes to
 * EventBus itself to catch the balance event posted while the screen opens. Clicks go through
 * click, which idles the main looper so posted work has run before preferences, views or started
 * intents are checked.
 */
package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.events.UserBalanceChangedEvent;

/** The Info tab: profile, settings, help links and feedback. */
public class InfoTest extends AppRun {

    /**
     * Kept, not just its activity, so the theme test can fetch the activity that replaces main
     * after recreation.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * Filled by onBalance from the event posted while the screen loads; null until then.
     */
    String balance;

    /**
     * EventBus calls this on the posting thread because no thread mode is given.
     */
    @Subscribe
    public void onBalance(UserBalanceChangedEvent event) {
        balance = event.getNewValue();
    }

    @Before
    public void openInfoTab() {
        // no refresh timer during the login: its first load can race the login's own unit load
        MainPrefs.INSTANCE.setAutomaticUpdate(false);
        // Logging in first, so the activity built below finds a session.
        logIn("demo", "012017");
        // Registering before the activity is built, so a balance posted during its setup is not
        // missed.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        waitUntil("profile shown", () -> "demo".equals(text(R.id.profile_login_val)));
    }

    @After
    public void closeScreen() {
        EventBus.getDefault().unregister(this);
        // Unregistering first stops events from the closing screen reaching a finished test.
        controller.pause().stop().destroy();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void click(int id) {
        main.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper before the caller checks anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheProfileAndPostsTheBalance() {
        // The balance is posted and stored with two decimals.
        assertEquals("250.00", balance);
        assertEquals("250.00", main.getIntent().getStringExtra(MainActivity.USER_BALANCE));
        // The default true makes a missing extra fail the check.
        assertFalse(main.getIntent().getBooleanExtra(MainActivity.USER_RESTRICTED, true));
    }

    int colorPrimary(MainActivity activity) {
        TypedValue value = new TypedValue();
        // Resolving with resolveRefs true leaves the colour value itself in data, not a resource
        // reference.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void switchingTheThemeRecreatesTheScreenInIt() {
        assertEquals(main.getColor(R.color.colorPalette5), colorPrimary(main));
        click(R.id.theme_blue);
        assertTrue(MainPrefs.INSTANCE.getBlueTheme());
        // After the theme switch the controller holds the recreated activity, a different object
        // from main.
        MainActivity recreated = controller.get();
        assertNotSame(main, recreated);
        assertEquals(main.getColor(R.color.color_blue_Palette5), colorPrimary(recreated));
    }

    int unitLoads() {
        // How many times the server has served the unit list; 0 before any call.
        return server.calls.getOrDefault("get_units_paging", 0);
    }

    @Test
    public void autoRefreshFollowsTheSwitchAndThePickedInterval() throws Exception {
        click(R.id.refresh_interval);
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker number = picker.findViewById(R.id.numberPicker1);
        // The picker opens on the 20-second default.
        assertEquals(20, number.getValue());
        number.setValue(3);
        picker.findViewById(R.id.button1).performClick();
        assertEquals(3, MainPrefs.INSTANCE.getRefreshInterval());
        assertEquals("3 " + main.getString(R.string.seconds), text(R.id.pref_refresh_interval_value));

        int before = unitLoads();
        click(R.id.pref_auto_refresh);
        assertTrue(MainPrefs.INSTANCE.getAutomaticUpdate());
        // With a 3-second interval, at least three more unit loads after switching on show the
        // timer runs.
        waitUntil("three refreshes", () -> unitLoads() >= before + 3);

        click(R.id.pref_auto_refresh);
        assertFalse(MainPrefs.INSTANCE.getAutomaticUpdate());
        // The first second lets a load already under way finish; over the next four seconds,
        // longer than the interval, no load may start.
        Thread.sleep(1000);
        int stopped = unitLoads();
        Thread.sleep(4000);
        assertEquals(stopped, unitLoads());
    }

    @Test
    public void pushSwitchIsRefusedWithoutAToken() {
        CompoundButton push = main.findViewById(R.id.pref_notification);
        assertTrue(push.isChecked());
        // Push is on by default, so this first click turns it off.
        click(R.id.pref_notification);
        assertFalse(MainPrefs.INSTANCE.getShowPushNotify());

        String token = MainPrefs.INSTANCE.getFirebaseToken();
        MainPrefs.INSTANCE.setFirebaseToken("");
        // With an empty token, turning push on is refused: the switch flips back and a toast
        // explains.
        click(R.id.pref_notification);
        assertFalse(push.isChecked());
        assertFalse(MainPrefs.INSTANCE.getShowPushNotify());
        assertEquals("Sorry, notifications not available. Check internet and try again.", latestToast());

        MainPrefs.INSTANCE.setFirebaseToken(token);
        click(R.id.pref_notification);
        assertTrue(push.isChecked());
        assertTrue(MainPrefs.INSTANCE.getShowPushNotify());
    }

    @Test
    public void myLocationSwitchTurnsTheMapsLocationOnAndOff() {
        ImageButton onMap = main.findViewById(R.id.my_location);
        // Drawable level 1 shows location on, 0 off.
        assertEquals(1, onMap.getDrawable().getLevel());
        click(R.id.pref_switch_location);
        assertFalse(MainPrefs.INSTANCE.getShowMyPosition());
        assertEquals(0, onMap.getDrawable().getLevel());
        click(R.id.pref_switch_location);
        // Turning location on again takes effect asynchronously, so it is awaited.
        waitUntil("location shown", () -> onMap.getDrawable().getLevel() == 1);
    }

    Intent nextStarted() {
        // Read from the application's shadow, so activities started from any context are seen.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void helpLinksAndFeedbackOpenTheirPages() {
        int[][] links = {{R.id.instruction_container, R.string.profile_instruction_link},
                {R.id.faq_container, R.string.profile_help_link}, {R.id.agreement_container, R.string.profile_agreement_link},
                {R.id.policy_container, R.string.profile_policy_link}};
        // Drains intents started before this point so each link check sees only its own.
        while (nextStarted() != null) { }
        for (int[] link : links) {
            click(link[0]);
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(main.getString(link[1]), view.getDataString());
        }

        click(R.id.feedback_container);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        // The feedback dialog offers four ways to get in touch.
        assertEquals(4, feedback.getListView().getCount());
        shadowOf(feedback.getListView()).performItemClick(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The started intent is a wrapper that carries the mail intent in EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromParts("mailto", main.getString(R.string.feedback_email_address), null), mail.getData());

        // Viber is not installed (and no store app either): the store's web page opens
        String store = "https://play.google.com/store/apps/details?id=com.viber.voip";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only a browser resolves the store's web URL; no app resolves an intent for Viber itself.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        // With activity checks on, Robolectric throws when an intent resolves to no activity, so
        // the Viber launch fails and the app falls back to the store page.
        shadowOf(app()).checkActivities(true);
        click(R.id.feedback_container);
        feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second choice is Viber.
        shadowOf(feedback.getListView()).performItemClick(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(store, nextStarted().getDataString());
    }
}
