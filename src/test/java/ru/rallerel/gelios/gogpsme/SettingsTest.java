package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.rallerel.gelios.gogpsme.ui.activity.ContactsListActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SetAlarmActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SetLocaleActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SettingsTrackerActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SettingsUnitActivity;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabDashboardFragment;

/**
 * Unit settings, opened from the dashboard cards: the watch's and the tracker's editors, Save (rename,
 * one command for the device, the unit's properties), leaving with unsaved changes, restart, power off
 * and the unit photo.
 */
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest extends AppRun {

    private ActivityController<MainActivity> main;
    private ViewPager pager;

    @Test
    public void watchSettingsReachTheServerAndTheCard() {
        openMain();
        SettingsUnitActivity settings = openSettings(0, SettingsUnitActivity.class);
        waitUntil("Anna's settings", () -> text(settings, R.id.setting_name).equals("Anna"));
        assertEquals("07:00", text(settings, R.id.setting_alarm1_time));
        assertEquals("08:30 - 13:00", text(settings, R.id.setting_disturb1));

        // The name dialog.
        settings.findViewById(R.id.settings_name_container).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.name_edit_text)).setText("Anna K.");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Anna K.", text(settings, R.id.setting_name));

        // Contacts: a new centre number and a phone book entry.
        Activity contacts = editor(settings, R.id.settings_contacts_container, ContactsListActivity.class);
        editContact(contacts, 1, null, "+10000000009");
        editContact(contacts, 6, "Gran", "+10000000077");
        returnTo(settings, contacts);

        // The third alarm: 06:45 every day.
        Activity alarm = editor(settings, R.id.container_al3, SetAlarmActivity.class);
        alarm.findViewById(R.id.time_container).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        alarm.findViewById(R.id.repeat_container_every).performClick();
        returnTo(settings, alarm);
        assertEquals("06:45", text(settings, R.id.setting_alarm3_time));

        // Locale: the time zone UTC+5.
        Activity locale = editor(settings, R.id.settings_container_lang, SetLocaleActivity.class);
        locale.findViewById(R.id.timezone_container).performClick();
        AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
        zones.getListView().performItemClick(null, 16, 16);
        assertEquals("UTC+5:00", text(locale, R.id.timezone_tv));
        returnTo(settings, locale);

        // Do not disturb: the third period, 21:00 - 23:30, switched on.
        settings.findViewById(R.id.container_disturb3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment interval = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("time_interval_dialog");
        pickTime(interval.getDialog().findViewById(R.id.date_time_from), 21, 0);
        pickTime(interval.getDialog().findViewById(R.id.date_time_to), 23, 30);
        ((AlertDialog) interval.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings.findViewById(R.id.switcher_disturb3).performClick();
        assertEquals("21:00 - 23:30", text(settings, R.id.setting_disturb3));

        // Pedometer off, power saving on.
        settings.findViewById(R.id.settings_pedometr_container).performClick();
        settings.findViewById(R.id.settings_pwr_save_container).performClick();

        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitUntil("the screen closed", settings::isFinishing);
        assertEquals(settings.getString(R.string.command_in_query), latestToast());

        JsonObject unit = svc("get_unit_info", "{\"id_unit\":42}").getAsJsonObject();
        assertEquals("Anna K.", unit.get("name").getAsString());
        String command = command(42, "REMIND");
        for (String frame : new String[]{"[3G*860000000000042*", "*centr,+10000000009]", "*sos1,+10000000002]",
                "*PHB,+10000000077,004700720061006E,,,,,,,,]", "*REMIND,07:00-1-3-0111110,08:00-0-3-1000001,06:45-1-2]",
                "*SILENCETIME,08:30-13:00,00:00-00:00,21:00-23:30]", "*PEDO,0]", "*PWRSAVEMODE,1]", "*LZ,eng,+5]"}) {
            assertTrue(command, command.contains(frame));
        }
        JsonObject props = JsonParser.parseString(unit.get("info").getAsString()).getAsJsonObject();
        System.out.println(props);
        assertEquals("+10000000009", props.getAsJsonArray("contacts").get(0).getAsJsonObject().get("ph").getAsString());
        assertEquals(6 * 3600 + 45 * 60, props.getAsJsonArray("alarm_clocks").get(2).getAsJsonObject().get("time").getAsInt());
        assertEquals("21:00", props.getAsJsonArray("not_disturb").get(2).getAsJsonObject().get("startTime").getAsString());
        assertEquals("+5", props.getAsJsonObject("unit_date_time").get("timeZone").getAsString());
        assertEquals(0, props.get("pedomtr").getAsInt());
        assertEquals("1", props.get("power_save").getAsString());

        // Back on the dashboard, the card has the new name.
        main.restart().resume();
        waitUntil("the card's new name", () -> text(card(0), R.id.toolbar_title).equals("Anna K."));
    }

    @Test
    public void trackerAsksBeforeLeavingWithUnsavedChanges() {
        openMain();
        // Nothing changed: Back just closes.
        SettingsTrackerActivity settings = openSettings(2, SettingsTrackerActivity.class);
        waitUntil("the car's settings", () -> text(settings, R.id.setting_name).equals("Family car"));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        main.restart().resume();

        // A new name, then Back and "No": the screen closes and nothing reaches the server.
        SettingsTrackerActivity discarded = openSettings(2, SettingsTrackerActivity.class);
        waitUntil("the car's settings", () -> text(discarded, R.id.setting_name).equals("Family car"));
        rename(discarded, "Car");
        discarded.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(discarded.isFinishing());
        assertEquals("Family car", svc("get_unit_info", "{\"id_unit\":44}").getAsJsonObject().get("name").getAsString());
        main.restart().resume();

        // Name, SOS number and power saving, then Back and "Yes": saved and closed.
        SettingsTrackerActivity saved = openSettings(2, SettingsTrackerActivity.class);
        waitUntil("the car's settings", () -> text(saved, R.id.setting_name).equals("Family car"));
        rename(saved, "Car");
        Activity contacts = editor(saved, R.id.settings_contacts_container, ContactsListActivity.class);
        editContact(contacts, 2, null, "+10000000055");
        returnTo(saved, contacts);
        saved.findViewById(R.id.settings_pwr_save_container).performClick();
        saved.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil("the screen closed", saved::isFinishing);
        assertEquals(saved.getString(R.string.command_in_query), latestToast());
        JsonObject unit = svc("get_unit_info", "{\"id_unit\":44}").getAsJsonObject();
        assertEquals("Car", unit.get("name").getAsString());
        String command = command(44, "PWRSAVEMODE");
        assertTrue(command, command.contains("[3G*350000000000044*") && command.contains("*sos1,+10000000055]")
                && command.contains("*PWRSAVEMODE,1]"));
        assertTrue(unit.get("info").getAsString(), unit.get("info").getAsString().contains("+10000000055"));
        main.restart().resume();
        waitUntil("the card's new name", () -> text(card(2), R.id.toolbar_title).equals("Car"));
    }

    @Test
    public void restartAndPowerOff() {
        openMain();
        SettingsUnitActivity watch = openSettings(0, SettingsUnitActivity.class);
        waitUntil("Anna's settings", () -> text(watch, R.id.setting_name).equals("Anna"));
        watch.findViewById(R.id.restart_btn).performClick();
        waitUntil("the reset command", () -> history(42).contains("*RESET]"));
        waitUntil("confirmed", () -> watch.getString(R.string.command_in_query).equals(latestToast()));
        ShadowToast.reset();
        watch.findViewById(R.id.power_btn).performClick();
        waitUntil("the power off command", () -> history(42).contains("*POWEROFF]"));
        waitUntil("confirmed", () -> watch.getString(R.string.command_in_query).equals(latestToast()));
        assertFalse(watch.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private void openMain() {
        server.deliveryDelay = 0;
        logIn("demo", "012017");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        pager = main.get().findViewById(R.id.container_analytic);
        waitUntil("a page per unit", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
    }

    /** The card on a dashboard page (in name order). */
    private View card(int position) {
        pager.setCurrentItem(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment dashboard = main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TabDashboardFragment).findFirst().get();
        return dashboard.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container_analytic + ":"
                + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(position)).getView();
    }

    /** The card's settings button opens the settings over the main screen. */
    private <T extends Activity> T openSettings(int position, Class<T> type) {
        View card = card(position);
        waitUntil("the card", () -> !text(card, R.id.toolbar_title).isEmpty());
        card.findViewById(R.id.toolbar_right_button).performClick();
        main.pause().stop();
        return started(type);
    }

    private static void rename(Activity settings, String name) {
        settings.findViewById(R.id.settings_name_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a row of the settings screen and opens the editor it asks for. */
    private static <T extends Activity> T editor(Activity settings, int row, Class<T> type) {
        settings.findViewById(row).performClick();
        Intent intent = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Leaves the editor with Back and hands its result to the settings screen. */
    private static void returnTo(Activity settings, Activity editor) {
        editor.onBackPressed();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Taps a row of the contact list (headers count as rows) and fills the dialog. */
    private static void editContact(Activity contacts, int row, String name, String phone) {
        RecyclerView list = contacts.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2560);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.phone_edit_text)).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String history(long unitId) {
        return svc("get_cmd_history", "{\"id_unit\":" + unitId + "}").toString();
    }

    /** The one command sent to the unit that holds the given keyword. */
    private static String command(long unitId, String keyword) {
        String found = null;
        for (JsonElement c : svc("get_cmd_history", "{\"id_unit\":" + unitId + "}").getAsJsonArray()) {
            String text = c.getAsJsonObject().get("text_cmd").getAsString();
            if (text.contains("*" + keyword + ",")) {
                assertNull("one command only", found);
                found = text;
            }
        }
        assertTrue("no " + keyword + " command", found != null);
        return found;
    }

    /** Asks the server replacement over its own API, as the demo account. */
    private static JsonElement svc(String svc, String params) {
        try {
            URL url = new URL("http://" + System.getProperty("server.address") + "/sdk/?svc=" + svc
                    + "&login=demo&pass=012017&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8));
            try (InputStream in = url.openStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(svc, e);
        }
    }
}
