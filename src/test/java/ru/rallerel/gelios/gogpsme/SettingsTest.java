/*
 * Robolectric tests on a 360 by 640 dp xhdpi screen that open a unit's settings from its dashboard
 * card, edit them through the editor activities and dialogs, and save. Each test then reads back,
 * through svc calls, the unit's name, the JSON properties in its "info", its command history and
 * its photo. openMain must run first in each test: it sets the main controller and pager fields
 * that card and openSettings use. openSettings pauses and stops the main screen, so tests restart
 * and resume it before looking at a card again. Each editor is opened by catching the intent the
 * settings screen started for a result, building that activity and handing its result back.
 * photoService keeps one LoadPhotoService across runPhotoService calls; some tests rename units on
 * the server and set the seeded names back in finally blocks.
 */
package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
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

    /**
     * Set by openMain; card and openSettings go through it, and tests restart and resume it to see
     * the dashboard again.
     */
    private ActivityController<MainActivity> main;
    /**
     * The dashboard's pager, one page per unit in name order: Anna (0), Bike (1), Family car (2),
     * Mark (3).
     */
    private ViewPager pager;

    @Test
    public void watchSettingsReachTheServerAndTheCard() {
        openMain();
        SettingsUnitActivity settings = openSettings(0, SettingsUnitActivity.class);
        // The settings load asynchronously, so the seeded values are read only once the name has
        // arrived.
        waitUntil("Anna's settings", () -> text(settings, R.id.setting_name).equals("Anna"));
        assertEquals("07:00", text(settings, R.id.setting_alarm1_time));
        assertEquals("08:30 - 13:00", text(settings, R.id.setting_disturb1));

        rename(settings, "Anna K.");
        assertEquals("Anna K.", text(settings, R.id.setting_name));

        // Contacts: a new centre number and a phone book entry.
        Activity contacts = editor(settings, R.id.settings_contacts_container, ContactsListActivity.class);
        // Row 1 becomes the centre number and row 6 a phone book entry named Gran, which end up in
        // the centr and PHB frames checked after Save.
        editContact(contacts, 1, null, "+10000000009");
        editContact(contacts, 6, "Gran", "+10000000077");
        returnTo(settings, contacts);

        // The third alarm: 06:45 every day.
        Activity alarm = editor(settings, R.id.container_al3, SetAlarmActivity.class);
        pickTime(alarm.findViewById(R.id.time_container), 6, 45);
        alarm.findViewById(R.id.repeat_container_every).performClick();
        returnTo(settings, alarm);
        assertEquals("06:45", text(settings, R.id.setting_alarm3_time));

        // Locale: the time zone UTC+5.
        Activity locale = editor(settings, R.id.settings_container_lang, SetLocaleActivity.class);
        locale.findViewById(R.id.timezone_container).performClick();
        AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks position 16 of the zone list, with no item view, to choose UTC+5:00.
        zones.getListView().performItemClick(null, 16, 16);
        assertEquals("UTC+5:00", text(locale, R.id.timezone_tv));
        returnTo(settings, locale);

        // Do not disturb: the third period, 21:00 - 23:30, switched on.
        settings.findViewById(R.id.container_disturb3).performClick();
        idle();
        // The interval dialog is a DialogFragment found by its tag; its two time fields each open
        // a TimePickerDialog.
        DialogFragment interval = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("time_interval_dialog");
        pickTime(interval.getDialog().findViewById(R.id.date_time_from), 21, 0);
        pickTime(interval.getDialog().findViewById(R.id.date_time_to), 23, 30);
        ((AlertDialog) interval.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new period is saved switched on only after its switcher is tapped.
        settings.findViewById(R.id.switcher_disturb3).performClick();
        assertEquals("21:00 - 23:30", text(settings, R.id.setting_disturb3));

        // Pedometer off and counting from the present steps, power saving on.
        settings.findViewById(R.id.settings_pedometr_container).performClick();
        settings.findViewById(R.id.set_zero_btn).performClick();
        settings.findViewById(R.id.settings_pwr_save_container).performClick();

        // Save sends a single command that carries every changed setting as its own frame, which
        // the loop below checks one by one.
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitUntil("the screen closed", settings::isFinishing);
        assertEquals(settings.getString(R.string.command_in_query), latestToast());

        // Read back from the server, not from the screen, so this proves the save reached it.
        JsonObject unit = svc("get_unit_info", "{\"id_unit\":42}").getAsJsonObject();
        assertEquals("Anna K.", unit.get("name").getAsString());
        String command = command(42, "REMIND");
        for (String frame : new String[]{"[3G*860000000000042*", "*centr,+10000000009]", "*sos1,+10000000002]",
                "*PHB,+10000000077,004700720061006E,,,,,,,,]", "*REMIND,07:00-1-3-0111110,08:00-0-3-1000001,06:45-1-2]",
                "*SILENCETIME,08:30-13:00,00:00-00:00,21:00-23:30]", "*PEDO,0]", "*PWRSAVEMODE,1]", "*LZ,eng,+5]"}) {
            assertTrue(command, command.contains(frame));
        }
        JsonObject props = JsonParser.parseString(unit.get("info").getAsString()).getAsJsonObject();
        assertEquals("+10000000009", props.getAsJsonArray("contacts").get(0).getAsJsonObject().get("ph").getAsString());
        // Alarm times are stored as seconds since midnight: 06:45 is 6 * 3600 + 45 * 60 = 24300.
        assertEquals(6 * 3600 + 45 * 60, props.getAsJsonArray("alarm_clocks").get(2).getAsJsonObject().get("time").getAsInt());
        assertEquals("21:00", props.getAsJsonArray("not_disturb").get(2).getAsJsonObject().get("startTime").getAsString());
        assertEquals("+5", props.getAsJsonObject("unit_date_time").get("timeZone").getAsString());
        assertEquals(0, props.get("pedomtr").getAsInt());
        // Pulls the step count out of the last message's params by its "step:" field; step_sub
        // must equal it because set_zero was pressed, so counting restarts from the present steps.
        String steps = unit.getAsJsonObject("lmsg").get("params").getAsString().replaceAll(".*step:(\\d+).*", "$1");
        assertEquals(steps, props.get("step_sub").getAsString());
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
        // With nothing changed, Back finishes at once and shows no dialog.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // openSettings needs the main screen resumed, since it clicks through a card.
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
        // "No" discards the rename, so the server still has the seeded name.
        assertEquals("Family car", svc("get_unit_info", "{\"id_unit\":44}").getAsJsonObject().get("name").getAsString());
        main.restart().resume();

        // Name (kept through a rotation), SOS number and power saving, then Back and "Yes": saved and closed.
        main.pause().stop();
        ActivityController<SettingsTrackerActivity> screen = Robolectric.buildActivity(SettingsTrackerActivity.class,
                new Intent(app(), SettingsTrackerActivity.class).putExtra("id", 44L).putExtra("name", "Family car")).setup();
        waitUntil("the car's settings", () -> text(screen.get(), R.id.setting_name).equals("Family car"));
        rename(screen.get(), "Car");
        // Recreation replaces the activity, so screen.get() below returns the new instance, which
        // must still hold the unsaved name.
        screen.recreate();
        SettingsTrackerActivity saved = screen.get();
        assertEquals("Car", text(saved, R.id.setting_name));
        Activity contacts = editor(saved, R.id.settings_contacts_container, ContactsListActivity.class);
        // Row 2 of the tracker's contact list is the SOS number, sent as the sos1 frame.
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
        waitUntil("Anna's settings", () -> text(watch, R.id.setting_name).startsWith("Anna"));
        // Restart and power off each send their command at once, with no Save and without closing
        // the screen.
        watch.findViewById(R.id.restart_btn).performClick();
        waitUntil("the reset command", () -> history(42).contains("*RESET]"));
        waitUntil("confirmed", () -> watch.getString(R.string.command_in_query).equals(latestToast()));
        // Clears the toasts so the next wait can't pass on the toast from the restart.
        ShadowToast.reset();
        watch.findViewById(R.id.power_btn).performClick();
        waitUntil("the power off command", () -> history(42).contains("*POWEROFF]"));
        waitUntil("confirmed", () -> watch.getString(R.string.command_in_query).equals(latestToast()));
        assertFalse(watch.isFinishing());
    }

    @Test
    public void photoFromCameraOrGalleryGoesToTheServerAndTheCard() throws Exception {
        openMain();
        // Hands over the photo service intents the login and main screen started, before the
        // card's placeholder is taken.
        runPhotoService();
        // The placeholder bitmap is kept so the wait after Save can tell the uploaded photo from
        // it.
        BitmapDrawable placeholder = (BitmapDrawable) ((ImageView) card(0).findViewById(R.id.child_photo_image_view)).getDrawable();
        SettingsUnitActivity settings = openSettings(0, SettingsUnitActivity.class);
        waitUntil("Anna's settings", () -> text(settings, R.id.setting_name).startsWith("Anna"));

        installCamera();
        Intent capture = pickPhoto(settings, 0, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera intent carries the app's output Uri, whose display name gives the file the
        // picture is written to.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String name;
        try (android.database.Cursor file = app().getContentResolver().query(output, null, null, null, null)) {
            file.moveToFirst();
            name = file.getString(file.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME));
        }
        // (Robolectric can't close a provider's file descriptor on this JDK: the picture goes to the named file.)
        try (OutputStream out = new java.io.FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name))) {
            picture(0xFF3366FF).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A camera returns RESULT_OK with an empty intent, since the picture is already in the
        // output file.
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, new Intent());

        // The gallery gives a picture from the media store instead.
        Uri media = mediaPicture("picked.png", 0xFFFF6633);
        Intent pick = pickPhoto(settings, 1, Intent.ACTION_PICK);
        // The gallery's result carries the media Uri as its data; this later pick replaces the
        // camera's picture, so the stored photo has the gallery colour.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));

        // Save: the photo service uploads it and the screen closes once it is back.
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // Save starts LoadPhotoService for the upload, and the screen closes only after the
        // service has handled it.
        runPhotoService();
        waitUntil("the screen closed", settings::isFinishing);
        String photo = svc("get_photo_unit", "{\"id_unit\":42}").getAsJsonObject().get("photo").getAsString();
        // The md5 of the server's photo must match both the u_photo_md5 property and the stored
        // file's path.
        String md5 = LoadPhotoService.calcMd5(photo);
        JsonObject props = JsonParser.parseString(svc("get_unit_info", "{\"id_unit\":42}").getAsJsonObject()
                .get("info").getAsString()).getAsJsonObject();
        assertEquals(md5, props.get("u_photo_md5").getAsString());
        assertTrue(storedPhoto(42), storedPhoto(42).contains(md5));
        // Every pixel of the test picture has one colour, and PNG is lossless, so pixel (5, 5) of
        // the stored file tells which picture was kept.
        assertEquals(0xFFFF6633, BitmapFactory.decodeFile(storedPhoto(42)).getPixel(5, 5));
        main.restart().resume();
        // The card's page fragment is rebuilt, so the photo is read again until it differs from
        // the placeholder.
        waitUntil("the photo on the card", () -> cardPhoto(0) != null && cardPhoto(0) != placeholder.getBitmap());

        // Another photo set on the server reaches the app when the photo service starts again.
        main.pause().stop().destroy();
        runPhotoService();
        // Dropping the service makes the next runPhotoService create a new one, as on a fresh app
        // start.
        photoService.destroy();
        photoService = null;
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createScaledBitmap(picture(0xFF33AA55), 40, 30, false).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Slashes in the Base64 text are sent as "%2F"; the md5 prop below is computed over the
        // same string that is saved.
        String other = java.util.Base64.getEncoder().encodeToString(png.toByteArray()).replace("/", "%2F");
        svc("save_photo_unit", "{\"id_unit\":42,\"photo_content\":\"" + other + "\"}");
        svc("create_unit_prop", "{\"id_unit\":42,\"prop_name\":\"u_photo_md5\",\"prop_value\":\"" + LoadPhotoService.calcMd5(other) + "\"}");
        // Logging in and opening the main screen again queues the photo service, which sees the
        // md5 change and fetches the new photo.
        openMain();
        runPhotoService();
        waitUntil("the new photo", () -> storedPhoto(42).contains(LoadPhotoService.calcMd5(other)));
        assertEquals(0xFF33AA55, BitmapFactory.decodeFile(storedPhoto(42)).getPixel(5, 5));
    }

    @Test
    public void aRejectedSaveKeepsTheScreenAndItsChanges() {
        openMain();
        SettingsUnitActivity settings = openSettings(3, SettingsUnitActivity.class);
        waitUntil("Mark's settings", () -> text(settings, R.id.setting_name).equals("Mark"));
        // Counts the commands already in Mark's history, so any command sent by the failed save
        // would show up.
        int commands = svc("get_cmd_history", "{\"id_unit\":43}").getAsJsonArray().size();
        // An empty name: the server refuses the rename, so no command is sent and the screen stays.
        rename(settings, "");
        settings.findViewById(R.id.settings_pwr_save_container).performClick();
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitUntil("the error", () -> latestToast() != null);
        assertEquals(ru.rallerel.gelios.utils.Utils.Companion.errorMessage(settings, 8, null), latestToast());
        assertFalse(settings.isFinishing());
        // The progress bar is hidden again after the error, so the screen can be used.
        assertEquals(View.GONE, settings.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Mark", svc("get_unit_info", "{\"id_unit\":43}").getAsJsonObject().get("name").getAsString());
        // The power saving change was not sent either: a refused rename stops the whole save.
        assertEquals(commands, svc("get_cmd_history", "{\"id_unit\":43}").getAsJsonArray().size());
        // The changes are still unsaved: Back asks again.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ------------------------------------------------------------------ helpers

    private ServiceController<LoadPhotoService> photoService;

    /** Hands the app's LoadPhotoService intents to one running service, as the system does. */
    private void runPhotoService() {
        // Takes every queued started-service intent and drops the ones for other services.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getClassName().equals(LoadPhotoService.class.getName())) {
                continue;
            }
            if (photoService == null) {
                photoService = Robolectric.buildService(LoadPhotoService.class, intent).create();
            }
            // Each intent goes through onStartCommand with start id 1.
            photoService.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The picture the card shows (the page's fragment is made anew when its unit changes). */
    private Bitmap cardPhoto(int position) {
        android.graphics.drawable.Drawable shown = ((ImageView) card(position).findViewById(R.id.child_photo_image_view)).getDrawable();
        // Null when the image view shows something other than a bitmap.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    private static String storedPhoto(long unitId) {
        Realm realm = Realm.getDefaultInstance();
        // Reads the unit's photo path from the app's Realm; findFirst returns null if the unit is
        // missing, and getPhoto would then throw.
        String path = realm.where(Unit.class).equalTo("id", unitId).findFirst().getPhoto();
        realm.close();
        // String.valueOf turns a missing path into "null", so the callers' contains checks fail
        // instead of throwing.
        return String.valueOf(path);
    }

    /** The photo button, then the camera (0) or the gallery (1); returns the intent the app starts for it. */
    /** A camera app writes through the app's file provider (Robolectric's storage root made that of DCIM). */
    private static void installCamera() {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE, so a package manager query for that
        // action finds a camera app.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Sets up the app's FileProvider so the camera's output Uri can be queried for its display
        // name.
        Robolectric.setupContentProvider(FileProvider.class);
    }

    private static Intent pickPhoto(Activity settings, int which, String action) {
        settings.findViewById(R.id.child_photo_take_photo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the dialog's item by position, 0 for the camera and 1 for the gallery, with no
        // item view.
        dialog.getListView().performItemClick(null, which, which);
        // Runs the main looper so the activity the item starts is queued before it is looked up.
        idle();
        return startedForResult(settings, action);
    }

    /** A picture in the media store, as a gallery app offers one. */
    private static Uri mediaPicture(String name, int color) throws Exception {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserts the image row first; its DATA column then gives the path where the picture must
        // be written.
        Uri media = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String picked;
        try (android.database.Cursor row = app().getContentResolver().query(media, null, null, null, null)) {
            row.moveToFirst();
            picked = row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        // Creates the folder the media store's path points into, since it may not exist yet.
        new File(picked).getParentFile().mkdirs();
        try (OutputStream out = new java.io.FileOutputStream(picked)) {
            picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return media;
    }

    private static Bitmap picture(int color) {
        // 400 by 300 pixels in a single colour, so any pixel of the decoded file reads back that
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private void openMain() {
        server.deliveryDelay = 0;
        logIn("demo", "012017");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        pager = main.get().findViewById(R.id.container_analytic);
        // The demo account's four units give four pages once the adapter exists.
        waitUntil("a page per unit", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
    }

    /** The card on a dashboard page (in name order). */
    private View card(int position) {
        pager.setCurrentItem(position);
        // Runs the looper so the pager attaches the page's fragment before it is looked up.
        idle();
        Fragment dashboard = main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TabDashboardFragment).findFirst().get();
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<item id>",
        // and the pages live in the dashboard's child fragment manager.
        return dashboard.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container_analytic + ":"
                + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(position)).getView();
    }

    /** The card's settings button opens the settings over the main screen. */
    private <T extends Activity> T openSettings(int position, Class<T> type) {
        View card = card(position);
        // The title fills in once the unit is bound, and the button works only on a bound card.
        waitUntil("the card", () -> !text(card, R.id.toolbar_title).isEmpty());
        card.findViewById(R.id.toolbar_right_button).performClick();
        // The settings screen covers the main one, so main is paused and stopped as the system
        // would do.
        main.pause().stop();
        return started(type);
    }

    private static void rename(Activity settings, String name) {
        settings.findViewById(R.id.settings_name_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the dialog's click is handled before the caller reads the screen.
        idle();
    }

    /** Taps a row of the settings screen and opens the editor it asks for. */
    private static <T extends Activity> T editor(Activity settings, int row, Class<T> type) {
        settings.findViewById(row).performClick();
        // The editor is built with the very intent the settings screen started, so it gets its
        // extras and can hand back a result.
        return Robolectric.buildActivity(type, startedForResult(settings, type.getName())).setup().get();
    }

    /** Leaves the editor with Back and hands its result to the settings screen. */
    private static void returnTo(Activity settings, Activity editor) {
        editor.onBackPressed();
        // Back sets the editor's result; receiveResult uses the editor's intent to find the
        // request the settings screen made and delivers the code and data to it.
        shadowOf(settings).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** The intent the screen started for a result, found by its component class or action. */
    private static Intent startedForResult(Activity activity, String classOrAction) {
        // Takes started-for-result intents in order and discards those that don't match; if none
        // matches, the AssertionError names what was wanted.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next;
             (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            Intent intent = next.intent;
            if (classOrAction.equals(intent.getAction())
                    || (intent.getComponent() != null && intent.getComponent().getClassName().equals(classOrAction))) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + classOrAction);
    }

    /** Taps a row of the contact list (headers count as rows) and fills the dialog. */
    private static void editContact(Activity contacts, int row, String name, String phone) {
        RecyclerView list = contacts.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        // Lays out 720 by 2560 pixels so the view holders exist; a row outside that height has
        // none, and the click would throw.
        list.layout(0, 0, 720, 2560);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null name leaves the name field as it is and changes only the phone.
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
        // Sets the dialog's time directly and confirms it, as the user would with the picker.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task posted to the main looper, such as dialog callbacks and activity starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String history(long unitId) {
        // The whole history as one JSON string, so a test can look for a frame such as "*RESET]"
        // anywhere in it.
        return svc("get_cmd_history", "{\"id_unit\":" + unitId + "}").toString();
    }

    /** The latest command sent to the unit that holds the given keyword. */
    private static String command(long unitId, String keyword) {
        String found = null;
        // The last one: the server keeps what earlier tests of this class sent.
        for (JsonElement c : svc("get_cmd_history", "{\"id_unit\":" + unitId + "}").getAsJsonArray()) {
            String text = c.getAsJsonObject().get("text_cmd").getAsString();
            // Keyword plus a comma: "PWRSAVEMODE" matches a command holding "*PWRSAVEMODE,1]" but
            // not "*RESET]"; the last match in the history wins.
            if (text.contains("*" + keyword + ",")) {
                found = text;
            }
        }
        assertTrue("no " + keyword + " command", found != null);
        return found;
    }

    @Test
    public void theTrackerScreenOutlivesRecreation() throws Exception {
        openMain();
        main.pause().stop();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Catches exceptions that reach this thread, so a failure in a callback after recreation
        // is recorded in crash[0] instead of lost.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // Recreated while the server is still answering: the unit is loaded again.
            ActivityController<SettingsTrackerActivity> screen = Robolectric.buildActivity(SettingsTrackerActivity.class,
                    new Intent(app(), SettingsTrackerActivity.class).putExtra("id", 45L).putExtra("name", "Bike"));
            synchronized (server) {
                screen.setup().recreate();
            }
            waitUntil("the bike's settings", () -> text(screen.get(), R.id.setting_name).equals("Bike"));

            // Recreated while the camera app is open: its photo still reaches the screen.
            installCamera();
            // (FileProvider keeps the storage root an earlier test of this class had; it is read anew.)
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            screen.get().findViewById(R.id.child_photo_take_photo).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            screen.recreate();
            // The result goes to the recreated activity under the original request code, as the
            // system delivers it.
            shadowOf(screen.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
            // The photo counts as an unsaved change, so Back asks instead of closing, and the
            // dialog is dismissed.
            screen.get().onBackPressed();
            assertFalse(screen.get().isFinishing());
            ShadowDialog.getLatestDialog().dismiss();

            // Recreated while a save runs: the save still reaches the server, and nothing fails when it ends.
            rename(screen.get(), "Bike 2");
            shadowOf(screen.get()).clickMenuItem(R.id.action_save);
            // Recreates right after Save, while the save is still running.
            screen.recreate();
            waitUntil("the new name", () -> svc("get_unit_info", "{\"id_unit\":45}").getAsJsonObject().get("name").getAsString().equals("Bike 2"));
            // Waits a further six seconds after the rename has arrived, so the save's remaining
            // callbacks run before crash[0] is checked.
            long end = System.currentTimeMillis() + 6000;
            waitUntil("the save's end", () -> System.currentTimeMillis() > end);
            assertEquals(null, crash[0]);
            assertEquals("Bike 2", text(screen.get(), R.id.setting_name));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
            // Sets the seeded name back, so later tests of this class still find "Bike".
            svc("update_unit", "{\"id_unit\":45,\"name\":\"Bike\"}");
        }
    }

    @Test
    public void theWatchScreenShowsTheRefreshedUnitAndKeepsAFailedSave() throws Exception {
        openMain();
        // Renamed elsewhere once the card has refreshed the unit: the cached name gives way to the server's.
        card(3);
        long refreshed = System.currentTimeMillis() + 2000;
        // Gives the card two seconds to refresh the unit before the name is changed on the server.
        waitUntil("the card's refresh", () -> System.currentTimeMillis() > refreshed);
        svc("update_unit", "{\"id_unit\":43,\"name\":\"Mark T.\"}");
        try {
            SettingsUnitActivity settings = openSettings(3, SettingsUnitActivity.class);
            waitUntil("the refreshed name", () -> text(settings, R.id.setting_name).equals("Mark T."));

            // A picked picture that is no longer there changes nothing.
            Intent gone = pickPhoto(settings, 1, Intent.ACTION_PICK);
            shadowOf(settings).receiveResult(gone, Activity.RESULT_OK,
                    new Intent().setData(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999999)));
            // The editor still reports every change saved, so a missing picture marks nothing as
            // changed.
            assertTrue(((SettingsUnitActivity.Editor) settings.getSupportFragmentManager().findFragmentById(R.id.select_fragment)).isChangesSaved());

            // A save the server refuses while the photo uploads: the error shows and the screen stays.
            Uri media = mediaPicture("refused.png", 0xFF6633FF);
            Intent pick = pickPhoto(settings, 1, Intent.ACTION_PICK);
            shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));
            // An empty name makes the server refuse the rename, as in the rejected save test.
            rename(settings, "");
            ShadowToast.reset();
            shadowOf(settings).clickMenuItem(R.id.action_save);
            waitUntil("the error", () -> latestToast() != null);
            assertEquals(ru.rallerel.gelios.utils.Utils.Companion.errorMessage(settings, 8, null), latestToast());
            runPhotoService();
            // The refused save does not stop the photo upload; the progress bar goes away when the
            // upload ends.
            waitUntil("the photo's upload", () -> settings.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            assertFalse(settings.isFinishing());
        } finally {
            // Sets Mark's seeded name back for later tests of this class.
            svc("update_unit", "{\"id_unit\":43,\"name\":\"Mark\"}");
        }
    }

    @Test
    public void anOldOneShotAlarmComesInAtItsNextTime() {
        // The bike's settings hold an alarm in the old form, once at the minute two hours from now.
        java.util.Calendar at = java.util.Calendar.getInstance();
        // Two hours ahead keeps the next occurrence within a day. At 23:10 the alarm is for 01:10,
        // and it still has to come in tomorrow.
        at.add(java.util.Calendar.HOUR_OF_DAY, 2);
        svc("create_unit_prop", String.format("{\"id_unit\":45,\"prop_name\":\"alrm_clocks\",\"prop_value\":"
                + "[{\"time\":\"%02d:%02d\",\"ds\":\"8\",\"on\":true}]}", at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE)));
        // Logging in again loads the units, so the new property is read into the bike's alarms.
        logIn("demo", "012017");
        Realm realm = Realm.getDefaultInstance();
        long[] time = new long[1];
        waitUntil("the bike's alarm", () -> {
            Unit bike = realm.where(Unit.class).equalTo("id", 45L).findFirst();
            // The time is kept in time[0] from inside the lambda, and a value of 0 means the alarm
            // has not been read in yet.
            return bike != null && (time[0] = bike.getGoGpsParam().getAlarms().get(0).getTime()) != 0;
        });
        long now = System.currentTimeMillis() / 1000;
        // The time is in seconds and must be the next occurrence: after now and at most 24 * 3600
        // = 86400 seconds ahead.
        assertTrue(String.valueOf(time[0] - now), time[0] > now && time[0] <= now + 24 * 3600);
    }
}
