package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.chat.ChatService;
import ru.rallerel.gelios.gogpsme.ui.activity.ChatActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SettingsTrackerActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SettingsUnitActivity;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabDashboardFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.TrackerDetailFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.UnitDetailFragment;

/**
 * The main screen: its tabs, the dashboard's page per unit (in name order: Anna and Mark are watches,
 * Bike and Family car trackers), the unit cards' figures against the seed, their buttons and
 * commands, and the unit list sync that keeps the pages current.
 */
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardTest extends AppRun {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    /** Logs in, opens the main screen and waits for the four unit pages. */
    private void openDashboard() {
        logIn("demo", "012017");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pager = main.findViewById(R.id.container_analytic);
        waitUntil("a page per unit", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
    }

    /** The test's main screen goes away as the system would end it (it leaves the app's event bus). */
    @After
    public void closeMainScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsPagesAndCardsFollowTheServer() throws Exception {
        // Anna has a photo on the server; the photo service brings it to her card.
        String photo = jpegBase64();
        svc("save_photo_unit", "{\"id_unit\":42,\"photo_content\":\"" + photo + "\"}");
        svc("create_unit_prop", "{\"id_unit\":42,\"prop_name\":\"u_photo_md5\",\"prop_value\":\"" + LoadPhotoService.calcMd5(photo) + "\"}");
        openDashboard();

        // Four fixed tabs over a pager that doesn't swipe; the photo and chat services are started.
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_notification_title), tabs.getTabAt(2).getText().toString());
        ViewPager tabPager = main.findViewById(R.id.container);
        assertEquals(0, tabPager.getCurrentItem());
        assertFalse(tabPager.onInterceptTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0)));
        tabs.getTabAt(3).select();
        assertEquals(3, tabPager.getCurrentItem());
        tabs.getTabAt(0).select();
        java.util.List<String> services = new java.util.ArrayList<>();
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(LoadPhotoService.class.getName()) && services.contains(ChatService.class.getName()));

        // Anna's card against the seed.
        View anna = page(0, UnitDetailFragment.class);
        waitUntil("Anna's card", () -> text(anna, R.id.tv_location_address).equals("Home, 30 Arbat St"));
        assertEquals("Anna", text(anna, R.id.toolbar_title));
        assertEquals("61%", text(anna, R.id.tv_battery_level));
        assertEquals("3 likes", text(anna, R.id.tv_likes_count));
        assertTrue(text(anna, R.id.tv_alarm_time), text(anna, R.id.tv_alarm_time).startsWith("07:00 "));
        assertEquals("36.6 °C", text(anna, R.id.tv_temperature));
        assertEquals("118/", text(anna, R.id.tv_pressureOne));
        assertEquals("76 мм.", text(anna, R.id.tv_pressureTwo));
        assertEquals("76 уд.", text(anna, R.id.tv_pulse));
        JsonObject last = svc("get_unit_info", "{\"id_unit\":42}").getAsJsonObject().getAsJsonObject("lmsg");
        String step = last.get("params").getAsString().replaceAll(".*step:(\\d+).*", "$1");
        assertEquals(step + " steps", text(anna, R.id.tv_steps_count));
        assertTrue(text(anna, R.id.tv_last_time_msg).endsWith(main.getString(R.string.ago)));
        assertEquals(2, ((ImageView) anna.findViewById(R.id.toolbar_left_button)).getDrawable().getLevel());
        assertEquals(View.GONE, anna.findViewById(R.id.new_message_counter).getVisibility());
        anna.findViewById(R.id.toolbar_left_button).performClick();
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        assertTrue(hasText(legend.getWindow().getDecorView(), main.getString(R.string.details_status_info_3)));
        legend.dismiss();

        // The photo service stores the server's photo, and the card shows it.
        ImageView annaPhoto = anna.findViewById(R.id.child_photo_image_view);
        android.graphics.drawable.Drawable placeholder = annaPhoto.getDrawable();
        Robolectric.buildService(LoadPhotoService.class).create();
        Realm realm = Realm.getDefaultInstance();
        waitUntil("Anna's photo", () -> annaPhoto.getDrawable() != null && annaPhoto.getDrawable() != placeholder);
        assertTrue(realm.where(Unit.class).equalTo("id", 42L).findFirst().getPhoto().contains(LoadPhotoService.calcMd5(photo)));

        // An unread chat message shows on the card's chat button.
        realm.executeTransaction(r -> r.where(Unit.class).equalTo("id", 42L).findFirst().setNewMsgCounter(2));
        waitUntil("unread badge", () -> anna.findViewById(R.id.new_message_counter).getVisibility() == View.VISIBLE);
        assertEquals("2", text(anna, R.id.new_message_counter));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the photo fades in
        picture(main, "dashboard");

        // Settings and Chat open their screens for this unit.
        anna.findViewById(R.id.toolbar_right_button).performClick();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsUnitActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(42L, settings.getLongExtra("id", 0));
        assertEquals("Anna", settings.getStringExtra("name"));
        anna.findViewById(R.id.start_chat_button).performClick();
        Intent chat = shadowOf(app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(42L, chat.getLongExtra(UnitDetailFragment.UNIT_ID_KEY, 0));
        assertEquals("860000000000042", chat.getStringExtra(UnitDetailFragment.UNIT_HWID_KEY));

        // The arrows page through the units; a tracker gets the tracker card.
        View previous = pageView(R.id.dashboard_previous_unit), next = pageView(R.id.dashboard_next_unit);
        assertEquals(View.GONE, previous.getVisibility());
        next.performClick();
        View bike = page(1, TrackerDetailFragment.class);
        assertEquals(45L, main.getIntent().getLongExtra(MainActivity.LAST_SELECTED_UNIT, 0));
        assertEquals(View.VISIBLE, previous.getVisibility());
        next.performClick();
        View car = page(2, TrackerDetailFragment.class);
        waitUntil("the car's card", () -> text(car, R.id.tv_location_address).equals("Mall, 4 Khodynsky Blvd"));
        assertEquals("97%", text(car, R.id.tv_battery_level));
        car.findViewById(R.id.toolbar_right_button).performClick();
        Intent trackerSettings = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsTrackerActivity.class.getName(), trackerSettings.getComponent().getClassName());
        assertEquals(44L, trackerSettings.getLongExtra("id", 0));
        next.performClick();
        View mark = page(3, UnitDetailFragment.class);
        assertEquals(View.GONE, next.getVisibility());
        waitUntil("Mark's card", () -> !text(mark, R.id.tv_battery_level).isEmpty());
        assertEquals(main.getString(R.string.dashboard_alarm_not_set), text(mark, R.id.tv_alarm_time));
        assertEquals("0 likes", text(mark, R.id.tv_likes_count));
        assertEquals(View.GONE, mark.findViewById(R.id.tv_pressure_container).getVisibility());
        next.performClick();
        assertEquals(3, pager.getCurrentItem());
        previous.performClick();
        previous.performClick();
        previous.performClick();
        assertEquals(0, pager.getCurrentItem());

        // Changes on the server reach the pages with the next sync: a renamed unit, a removed one.
        svc("update_unit", "{\"id_unit\":42,\"name\":\"Anna K.\"}");
        svc("delete_unit", "{\"id_unit\":45}");
        MainPrefs.INSTANCE.setRefreshInterval(3);
        ModelImpl.getInstance().intervalChanged();
        // (the pages are rebuilt when a unit goes, so the card is looked up again each time)
        waitUntil("the renamed unit", () -> text(page(0, UnitDetailFragment.class), R.id.toolbar_title).equals("Anna K."));
        waitUntil("the removed unit's page gone", () -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(1);
        View carAgain = page(1, TrackerDetailFragment.class);
        assertEquals("Family car", text(carAgain, R.id.toolbar_title));
    }

    @Test
    public void commandsReachTheServerAndAreConfirmed() throws Exception {
        server.deliveryDelay = 0;
        openDashboard();
        View anna = page(0, UnitDetailFragment.class);
        waitUntil("Anna's card", () -> text(anna, R.id.tv_likes_count).equals("3 likes"));

        anna.findViewById(R.id.dashboard_find_btn).performClick();
        waitForCommand(42, "FIND");
        // Measurement is offered while the watch is in SOS mode; it asks for temperature and heart rate.
        anna.findViewById(R.id.dashboard_measurement_btn).performClick();
        waitForCommand(42, "bodytemp", "hrtstart,1");
        anna.findViewById(R.id.dashboard_overhear_btn).performClick();
        waitForCommand(42, "MONITOR");

        // Encourage: the dialog adds likes to the card's count and sends the new total.
        anna.findViewById(R.id.dashboard_encourage_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_likes_inc).performClick();
        dialog.findViewById(R.id.alert_likes_inc).performClick();
        dialog.findViewById(R.id.alert_likes_dec).performClick();
        dialog.findViewById(R.id.alert_likes_inc).performClick();
        dialog.findViewById(android.R.id.button1).performClick();
        waitForCommand(42, "FLOWER,5");
        waitUntil("likes stored on the server",
                () -> svc("get_unit_info", "{\"id_unit\":42}").getAsJsonObject().get("info").getAsString().contains("\"like\":5"));
        // The watch answers the measurement; the card shows the likes and the new readings after a refresh.
        MainPrefs.INSTANCE.setRefreshInterval(3);
        ModelImpl.getInstance().intervalChanged();
        waitUntil("5 likes on the card", () -> text(anna, R.id.tv_likes_count).equals("5 likes"));

        // A tracker's find goes to that tracker.
        pageView(R.id.dashboard_next_unit).performClick();
        View bike = page(1, TrackerDetailFragment.class);
        bike.findViewById(R.id.dashboard_find_btn).performClick();
        waitForCommand(45, "FIND");

        // A unit the server no longer has: the command fails and the card says why.
        svc("delete_unit", "{\"id_unit\":45}");
        bike.findViewById(R.id.dashboard_overhear_btn).performClick();
        waitUntil("the error", () -> main.getString(R.string.network_error_unit_not_exist).equals(latestToast()));
        assertFalse(history(45).contains("MONITOR"));
    }

    @Test
    public void notificationExtraAndPermission() {
        logIn("demo", "012017");
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Opened from a push message: the notifications tab.
        Intent push = new Intent(app(), MainActivity.class).putExtra(MainActivity.START_SCREEN, "notification");
        controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        ViewPager tabPager = controller.get().findViewById(R.id.container);
        assertEquals(2, tabPager.getCurrentItem());

        // Notifications are not allowed yet: the app asks, and a refusal points to the settings.
        MainActivity activity = controller.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog denied = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.notification_permission_rationale_in_settings_message),
                shadowOf(denied).getMessage().toString());
        denied.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next;
        do {
            next = shadowOf(app()).getNextStartedActivity();
        } while (next != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction()));
        assertNotNull(next);

        // Back in the dashboard, a later push message brings the notifications tab up again.
        tabPager.setCurrentItem(0);
        controller.pause().stop();
        controller.newIntent(push);
        controller.restart().resume();
        assertEquals(2, tabPager.getCurrentItem());
        tabPager.setCurrentItem(0);
        controller.pause().stop().restart().resume();
        assertEquals(0, tabPager.getCurrentItem());
    }

    /** The fragment shown on a dashboard page, after moving the pager there. */
    private View page(int position, Class<? extends Fragment> type) {
        pager.setCurrentItem(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment dashboard = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TabDashboardFragment).findFirst().get();
        Fragment fragment = dashboard.getChildFragmentManager().findFragmentByTag("android:switcher:"
                + R.id.container_analytic + ":" + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(position));
        assertEquals(type, fragment.getClass());
        return fragment.getView();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private View pageView(int id) {
        return main.findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The command reached the server and the card confirmed it. */
    private void waitForCommand(long unitId, String... commands) {
        for (String command : commands) {
            waitUntil(command + " at the server", () -> history(unitId).contains("*" + command + "]"));
        }
        waitUntil(commands[0] + " confirmed", () -> main.getString(R.string.command_in_query).equals(latestToast()));
        org.robolectric.shadows.ShadowToast.reset();
    }

    private static String history(long unitId) {
        return svc("get_cmd_history", "{\"id_unit\":" + unitId + "}").toString();
    }

    /** A small picture as the app uploads one: PNG in Base64 with "/" written as "%2F". */
    private static String jpegBase64() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366FF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray()).replace("/", "%2F");
    }
}
