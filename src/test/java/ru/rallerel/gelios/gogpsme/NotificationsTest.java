/*
 * Robolectric tests that log into the demo account and then check the Notifications tab of the
 * main screen, the separate notifications list, the push messaging service and the Firebase token
 * flow. They read back three things: the rows the lists show, the notifications the service posts,
 * and the tokens and call counts the test server records. Static helpers do the shared work, and
 * the tests combine them. One helper flattens a RecyclerView's laid-out rows into "time | type |
 * message" strings, another finds a row by its message, and another turns a row's time into
 * minutes ago. Two more hand a push intent to PushMessagingService and find a posted notification
 * by its text. State that carries between calls sits in MainPrefs (automatic update, the push
 * switch, the stored token) and in the server.
 */
package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.NotificationsListActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.TestActiv;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabNotificationFragment;

/** The Notifications tab and list, push messages and their token. */
public class NotificationsTest extends AppRun {

    /**
     * Runs before every test, so each test starts logged in as demo with automatic update off; the
     * push and token tests depend on this login having registered a token.
     */
    @Before
    public void logInDemo() {
        // no refresh timer: its first load can race the login's own unit load
        MainPrefs.INSTANCE.setAutomaticUpdate(false);
        logIn("demo", "012017");
    }

    /** The rows a list shows, each as "time | type | message" (type "-" when hidden). */
    static List<String> rows(RecyclerView list) {
        // A RecyclerView under Robolectric has no children until it is measured and laid out, so
        // this fixes it at 720 by 4000 pixels; only rows that fit in that height are bound and
        // returned, not the whole adapter.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<String> rows = new ArrayList<>();
        // Walks the attached child views, which are the laid-out rows in screen order, rather than
        // the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView type = row.findViewById(R.id.childTextViewType);
            // A row whose type view is hidden reads like "<time> | - | <message>", so tests can
            // tell a hidden type from an empty one.
            rows.add(text(row, R.id.childTextViewTime) + " | " + (type.getVisibility() == View.VISIBLE ? type.getText() : "-")
                    + " | " + text(row, R.id.childTextViewMessage));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** How many minutes ago a row's time is. */
    static long minutesAgo(String row) throws Exception {
        // The first 16 characters are exactly the "dd.MM.yyyy HH:mm" pattern; the result is the
        // row's time in milliseconds, with seconds lost.
        long time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).parse(row.substring(0, 16)).getTime();
        // Integer division rounds down to whole minutes, so 5000.9 minutes ago gives 5000.
        return (System.currentTimeMillis() - time) / 60_000;
    }

    static String row(List<String> rows, String message) {
        for (String row : rows) {
            // Matching on " | " plus the message makes the text after the last separator equal the
            // message, so a longer message that merely ends with the same words does not match;
            // the first such row wins and null means none.
            if (row.endsWith(" | " + message)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void notificationsTabListsTheLast30DaysAndShowsItsHelp() throws Exception {
        // setup() takes the activity through create, start and resume, so its tabs and fragments
        // exist.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        Fragment tab = null;
        // Keeps the last TabNotificationFragment found; if none exists, tab stays null and the
        // next line throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabNotificationFragment) tab = f;
        }
        RecyclerView list = tab.getView().findViewById(R.id.list_unit);
        // The events load asynchronously, so the rows are read only once the adapter holds at
        // least one item.
        waitUntil("events listed", () -> list.getAdapter().getItemCount() > 0);

        List<String> rows = rows(list);
        // the seeded alarms (3.5 and 14 days ago) and the zone events of the last two days
        String sos = row(rows, "Anna: SOS button pressed");
        assertTrue(rows.toString(), sos != null && sos.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d \\| Alarm \\| .*"));
        // seeded 5000 minutes before the server started
        assertTrue(sos, minutesAgo(sos) >= 5000 && minutesAgo(sos) < 5010);
        assertTrue(rows.toString(), row(rows, "Family car: alarm").contains(" | Alarm | "));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains(" | Geozone | Anna entered School")));

        // The toolbar's right button shows the tab's help as a toast.
        tab.getView().findViewById(R.id.toolbar_right_button).performClick();
        assertEquals(main.getString(R.string.analytic_notification_help), latestToast());
        // Tears the activity down so it does not stay alive into later tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void notificationsListShowsTheWindowOfItsExtras() {
        // The extras are in seconds. The window runs from 6000 to 4000 minutes ago, which holds
        // the SOS alarm at about 5000 minutes but not the 14-day alarm (20160 minutes) or the zone
        // events of the last two days (under 2880 minutes).
        long now = System.currentTimeMillis() / 1000;
        Intent intent = new Intent(app(), NotificationsListActivity.class)
                .putExtra(NotificationsListActivity.TIME_FROM_KEY, now - 6000 * 60)
                .putExtra(NotificationsListActivity.TIME_TO_KEY, now - 4000 * 60);
        NotificationsListActivity activity = Robolectric.buildActivity(NotificationsListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_unit);
        waitUntil("events listed", () -> list.getAdapter().getItemCount() > 0);
        List<String> rows = rows(list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith(" | Alarm | Anna: SOS button pressed"));
    }

    /** Hands a push data message to the app's messaging service as Firebase would; returns the service once it is done. */
    static Service push(String message, String sound) {
        // ACTION_MESSAGING_EVENT with a "from" sender and a "message" extra is the data message
        // form the service handles; the "sound" extra is added only when given.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "123").putExtra("message", message);
        if (sound != null) intent.putExtra("sound", sound);
        // Builds a fresh PushMessagingService, creates it and delivers the intent as start id 1.
        Service service = Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1).get();
        // The service stops itself once it has handled the message, so that marks the push as
        // done.
        waitUntil("push handled", () -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    static Notification posted(String message) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Compares against the text extra through String.valueOf, so a notification without text
        // gives "null" instead of throwing; the first match is returned and null means none was
        // posted.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (message.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        return null;
    }

    @Test
    public void pushBecomesANotificationThatOpensTheNotificationsTab() throws Exception {
        // Pushes are shown by default after login; the drop test below turns this off.
        assertTrue(MainPrefs.INSTANCE.getShowPushNotify());
        // The "default" sound and "push_sound" lead to the default and the other notification
        // channel, as checked just below.
        push("Anna left School", "default");
        push("Mark: low battery", "push_sound");
        Notification n = posted("Anna left School");
        assertEquals(MainApp.Companion.getKEY_NOTIFICATION_CHANNEL_ID_DEF(), n.getChannelId());
        assertEquals(app().getString(R.string.app_name), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(MainApp.Companion.getKEY_NOTIFICATION_CHANNEL_ID_OTHER(), posted("Mark: low battery").getChannelId());

        // Firing the notification's content intent is what should start MainActivity on the
        // Notifications page, index 2.
        n.contentIntent.send();
        MainActivity main = started(MainActivity.class);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        // The other notification opens it as well.
        posted("Mark: low battery").contentIntent.send();
        assertEquals(2, ((ViewPager) started(MainActivity.class).findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void pushIsDroppedWhilePushIsOffOrLoggedOut() {
        // With the push switch off, a handled push posts nothing.
        MainPrefs.INSTANCE.setShowPushNotify(false);
        push("while off", "default");
        assertNull(posted("while off"));

        MainPrefs.INSTANCE.setShowPushNotify(true);
        // The token stored at login is registered on the server for demo; logging out must remove
        // it there before a push is dropped for that reason.
        String token = MainPrefs.INSTANCE.getFirebaseToken();
        assertTrue(server.tokens("demo").contains(token));
        LoginManagerImpl.getInstance().logOut();
        waitUntil("token deleted", () -> !server.tokens("demo").contains(token));
        push("after logout", "default");
        assertNull(posted("after logout"));
    }

    @Test
    public void aRefreshedTokenReachesTheServer() throws Exception {
        String old = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(server.tokens("demo").contains(old));
        // Drains the services already queued, with an empty loop body, so only those started by
        // the token refresh below are run.
        while (shadowOf(app()).getNextStartedService() != null) { }

        // Deleting the token makes getToken return a new one, which the app must then send to the
        // server.
        FirebaseMessaging.getInstance().deleteToken();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertFalse(token.equals(old));
        // Counts add_token calls made so far, 0 if none, so the check at the end sees exactly one
        // new call.
        int before = server.calls.getOrDefault("add_token", 0);
        // run the services Firebase hands the new token to
        Intent intent;
        // Starts each queued service by the class named in its intent and waits until it stops
        // itself, as the system would deliver the new token.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Service s = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1).get();
            waitUntil("token handled", () -> shadowOf(s).isStoppedBySelf());
        }
        waitUntil("token stored", () -> token.equals(MainPrefs.INSTANCE.getFirebaseToken()));
        assertTrue(server.tokens("demo").contains(token));
        assertEquals(before + 1, (int) server.calls.get("add_token"));
    }

    @Test
    public void testActivityOpensItsLayout() {
        // setup() runs the activity through create, start and resume; the check is only that its
        // layout placed a fragment in child_fragment.
        TestActiv activity = Robolectric.buildActivity(TestActiv.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.child_fragment) != null);
    }
}
