/*
 * Drives the geozone screens under Robolectric against a local tracker server replacement: the
 * zone list activity is built, pulled to refresh, tapped and asked to add, and the add-zone
 * activity is filled in and submitted. Each test first restarts the server and empties the Realm
 * store, then logs in as the demo account, so the server's seeded zones Park and School are the
 * starting state. Results are checked three ways: rows read off the RecyclerView's child views,
 * the server's own lists fetched through svc, and the Realm store. Asynchronous work is awaited
 * with waitUntil polls.
 */
package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.ui.activity.AddGeozoneActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.activity.SelectZoneActivity;
import ru.rallerel.gelios.gogpsme.ui.fragment.MapFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.MapViewFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabMapFragment;
import trackerserver.TrackerServer;

/** Geozones: the list of zones without a group, its refresh, picking and deleting a zone, and creating one. */
public class GeozoneTest extends AppRun {

    /** Each test starts from the seeded server and an empty store: the tests of this class change both. */
    @Before
    public void logInDemo() throws Exception {
        // A fresh server drops zones added or deleted by an earlier test; it listens on the port
        // after the colon of the "server.address" property (host:port), so the app reaches it at
        // the same address.
        server.stop();
        server = new TrackerServer();
        server.start(Integer.parseInt(System.getProperty("server.address").split(":")[1]));
        // The delay is set on the new instance because the restart replaced the object that held
        // it before.
        server.deliveryDelay = 0;
        Realm realm = Realm.getDefaultInstance();
        // Realm writes must run inside a transaction; closing afterwards releases this thread's
        // instance.
        realm.executeTransaction(Realm::deleteAll);
        realm.close();
        // Logging in after the store is emptied means everything stored from here on comes from
        // this login.
        logIn("demo", "012017");
    }

    /** Opens the zone list as the map tab's left toolbar button does (no extras, for a result). */
    private static SelectZoneActivity openZoneList() {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers read them.
        return Robolectric.buildActivity(SelectZoneActivity.class, new Intent(app(), SelectZoneActivity.class))
                .setup().get();
    }

    /**
     * Names of the rows the RecyclerView has laid out as child views, in screen order; rows not
     * bound to a view are not counted.
     */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.expanded_list_unit);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.childTextView)).getText().toString());
        }
        return names;
    }

    /**
     * The first laid-out row whose text equals the name; a missing row fails with the rows that
     * were there.
     */
    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.expanded_list_unit);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child.findViewById(R.id.childTextView)).getText().toString().equals(name)) {
                return child;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    /** Pulls the list down as a finger would, far enough for the refresh to start. */
    private static void pullToRefresh(Activity activity) {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh_unit);
        long t = SystemClock.uptimeMillis();
        // Each move goes 60 dp further down, converted to pixels; e.g. at density 2 a step is 120
        // px and the finger ends at y = 100 + 8 × 120 = 1060.
        float step = 60 * activity.getResources().getDisplayMetrics().density;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int i = 1; i <= 8; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300, 100 + i * step, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 100 + 8 * step, 0));
        // The layout calls its listener when the spinner's animation ends, but Robolectric draws no frames to
        // run it: call the listener as that end does.
        assertTrue(layout.isRefreshing());
        try {
            // mListener is a private field of SwipeRefreshLayout, so it is read by reflection; if
            // it is not found the test fails at the catch below.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String toastOf(View button) {
        // Clearing earlier toasts first means a null result says this click showed none.
        ShadowToast.reset();
        button.performClick();
        return latestToast();
    }

    /** Asks the server replacement itself (as the demo account) for one of its lists. */
    private static JsonArray ask(String svc) throws Exception {
        // The service is called with an empty JSON object as its parameters and must answer with
        // an array.
        return svc(svc, "{}").getAsJsonArray();
    }

    /**
     * Zone names in the order the server lists them.
     */
    private static List<String> serverZones() throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement zone : ask("get_geozones")) {
            names.add(zone.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    @Test
    public void listsZonesWithoutGroupRefreshesAndReturnsTheTappedOne() throws Exception {
        // Nothing is listed yet: the store was emptied and the list loads only on refresh.
        SelectZoneActivity activity = openZoneList();
        assertTrue(rows(activity).isEmpty());

        pullToRefresh(activity);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_unit);
        // Both waits are needed: rows can appear before the spinner stops.
        waitUntil("zones listed", () -> rows(activity).contains("Park"));
        waitUntil("refresh done", () -> !refresh.isRefreshing());
        // School is on the server too, but only Park is shown here as a zone without a group.
        assertEquals(List.of("Park"), rows(activity));

        row(activity, "Park").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The tapped zone's id goes back in the "ids" extra; -1 would mean the extra is missing.
        assertEquals(124L, shadowOf(activity).getResultIntent().getLongExtra("ids", -1));
    }

    @Test
    public void deleteIconRemovesTheZone() throws Exception {
        SelectZoneActivity activity = openZoneList();
        pullToRefresh(activity);
        waitUntil("zones listed", () -> rows(activity).contains("Park"));

        // childIndicatorView is the row's delete icon, not the row itself.
        row(activity, "Park").findViewById(R.id.childIndicatorView).performClick();
        waitUntil("row gone", () -> rows(activity).isEmpty());
        // Only Park is removed from the server; School stays.
        assertFalse(serverZones().contains("Park"));
        assertTrue(serverZones().contains("School"));
        // Unlike a tap on the row, deleting leaves the list open with no result.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void createsAZoneForAUnit() throws Exception {
        // The controller is kept so the list can be stopped while adding and restarted to receive
        // the result.
        ActivityController<SelectZoneActivity> list = Robolectric.buildActivity(SelectZoneActivity.class,
                new Intent(app(), SelectZoneActivity.class)).setup();
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        // The list starts AddGeozoneActivity for a result; that same intent is reused below to
        // build it and to route its result back.
        ShadowActivity.IntentForResult add = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(AddGeozoneActivity.class.getName(), add.intent.getComponent().getClassName());
        // Paused and stopped as the list would be while the add screen covers it.
        list.pause().stop();

        ActivityController<AddGeozoneActivity> adding = Robolectric.buildActivity(AddGeozoneActivity.class, add.intent).setup();
        AddGeozoneActivity activity = adding.get();
        // The user zooms in and moves the map so that its centre (under the marker) is where the zone goes.
        MapView map = activity.findViewById(R.id.mapView);
        map.getController().setZoom(16.0);
        // The zone's point is taken from the map centre; it is checked against these coordinates
        // to 1e-4 degrees.
        map.getController().setCenter(new GeoPoint(55.7601, 37.6184));
        // Accepting the point moves the screen to the parameters step, whose views appear only
        // after it.
        activity.findViewById(R.id.accept_button).performClick();
        waitUntil("parameters shown", () -> activity.findViewById(R.id.zone_name_edit_text) != null);
        Spinner units = activity.findViewById(R.id.unit_spinner);
        // The spinner's adapter is filled asynchronously, so its units are awaited.
        waitUntil("units offered", () -> units.getAdapter() != null && units.getAdapter().getCount() > 0);
        // Position in the spinner of the unit whose id is 45.
        int bike = -1;
        for (int i = 0; i < units.getAdapter().getCount(); i++) {
            if (((Unit) units.getAdapter().getItem(i)).getId() == 45) bike = i;
        }
        units.setSelection(bike);
        ((EditText) activity.findViewById(R.id.zone_name_edit_text)).setText("Home");
        ((EditText) activity.findViewById(R.id.zone_radius)).setText("150");
        // Runs the main looper's queued tasks, such as the spinner's selection callback, before
        // the create button reads the inputs.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.execute_button).performClick();

        // The add screen finishes once the server has created the zone.
        waitUntil("zone created", activity::isFinishing);
        adding.pause().stop().destroy();
        // The new zone's id comes back as a string extra, so server ids are compared as strings.
        String newId = shadowOf(activity).getResultIntent().getStringExtra("newId");
        JsonObject zone = null;
        for (JsonElement z : ask("get_geozones")) {
            if (z.getAsJsonObject().get("id").getAsString().equals(newId)) zone = z.getAsJsonObject();
        }
        assertEquals("Home", zone.get("name").getAsString());
        assertEquals(150f, zone.get("radius").getAsFloat(), 0.01f);
        // The server keeps the point as "lat,lon" text.
        String[] at = zone.get("points").getAsString().split(",");
        assertEquals(55.7601, Double.parseDouble(at[0]), 1e-4);
        assertEquals(37.6184, Double.parseDouble(at[1]), 1e-4);
        // The notification rule for the chosen unit.
        assertEquals(List.of(45L), ruleUnits(Long.parseLong(newId)));
        // Selected, so the map shows it.
        Realm realm = Realm.getDefaultInstance();
        // The zone reaches the store asynchronously after the activity has finished.
        waitUntil("zone stored", () -> realm.where(Geozone.class).equalTo("id", Long.parseLong(newId)).count() > 0);
        assertTrue(realm.where(Geozone.class).equalTo("id", Long.parseLong(newId)).findFirst().isSelected());

        // The add screen's result is handed to the list as if it were returning to it.
        shadowOf(list.get()).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        list.restart().resume();
        waitUntil("new zone listed", () -> rows(list.get()).contains("Home"));
        // The new zone is listed before Park; School stays out as it has a group.
        assertEquals(List.of("Home", "Park"), rows(list.get()));
    }

    @Test
    public void refusesAnEmptyNameAndARadiusUnderFiveMetres() throws Exception {
        ActivityController<AddGeozoneActivity> adding = Robolectric.buildActivity(AddGeozoneActivity.class,
                new Intent(app(), AddGeozoneActivity.class)).setup();
        AddGeozoneActivity activity = adding.get();
        // Accepting the map's default centre is enough to reach the parameters step here.
        activity.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = activity.findViewById(R.id.zone_name_edit_text);
        EditText radius = activity.findViewById(R.id.zone_radius);
        View create = activity.findViewById(R.id.execute_button);

        // A valid radius, so the only fault left is the empty name.
        radius.setText("150");
        assertEquals(activity.getString(R.string.zone_name_empty_error), toastOf(create));
        name.setText("Home");
        // "4.9" is under five metres, "." is not a number and "" is empty; each gets the radius
        // error.
        for (String tooSmall : new String[]{"4.9", ".", ""}) {
            radius.setText(tooSmall);
            assertEquals(activity.getString(R.string.zone_radius_empty_error), toastOf(create));
        }
        // Five metres is accepted, so the lower bound is inclusive; no toast is shown.
        radius.setText("5");
        assertNull(toastOf(create));
        waitUntil("zone created", activity::isFinishing);
        adding.pause().stop().destroy();
        // The new zone is appended after the seeded School and Park on the server.
        assertEquals(List.of("School", "Park", "Home"), serverZones());
    }

    @Test
    public void offersTheProVersionWhenOnlyZonesAreLeft() throws Exception {
        ActivityController<SelectZoneActivity> list = Robolectric.buildActivity(SelectZoneActivity.class,
                new Intent(app(), SelectZoneActivity.class)).setup();
        pullToRefresh(list.get());
        waitUntil("zones listed", () -> rows(list.get()).contains("Park"));
        // The demo account's units go (deleted units stay stored as stubs): zones remain and no unit.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // Each unit is flagged as a stub, as the store keeps deleted units, so zones remain
            // with no live unit.
            for (Unit unit : r.where(Unit.class).findAll()) unit.setIsStub(true);
        });
        // Restarting makes the list read the store again.
        list.pause().stop().restart().resume();

        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        // With zones but no unit, add starts no screen and shows a dialog instead.
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button opens the pro version link in a browser.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(list.get().getString(R.string.profile_pro_version_link), browser.getDataString());

        // With no zone either, a first zone may be made.
        realm.executeTransaction(r -> r.where(Geozone.class).findAll().deleteAllFromRealm());
        list.pause().stop().restart().resume();
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        assertEquals(AddGeozoneActivity.class.getName(),
                shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMapTabFocusesThePickedZone() throws Exception {
        // MainActivity here opens on its default tab; its login-time load fills the store with the
        // server's two zones.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Realm realm = Realm.getDefaultInstance();
        waitUntil("zones stored", () -> realm.where(Geozone.class).equalTo("isStub", false).count() == 2);
        TabMapFragment tab = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof TabMapFragment) tab = (TabMapFragment) f;
        }
        // The map tab's left toolbar button starts the zone list for a result.
        tab.getView().findViewById(R.id.toolbar_left_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
        SelectZoneActivity list = Robolectric.buildActivity(SelectZoneActivity.class, pick.intent).setup().get();
        // The main screen is stopped, as it would be behind the list.
        main.pause().stop();
        row(list, "Park").performClick();
        // The list's result code and intent are passed back to the main screen as the system
        // would.
        shadowOf(main.get()).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The picked zone's id is written into the main screen's intent; -2 as default tells a
        // missing extra apart from -1.
        assertEquals(124L, main.get().getIntent().getLongExtra(MainActivity.LAST_SELECTED_ZONE, -2));
        // Picking a zone also turns on showing all zones.
        assertTrue(MainPrefs.INSTANCE.getSelectAllZones());

        main.restart().resume();
        MapFragment mapTab = (MapFragment) tab.getChildFragmentManager().findFragmentByTag("cf");
        // The map sits two fragment levels down: the tab holds a MapFragment tagged "cf", which
        // holds the map in child_fragment.
        MapViewFragment map = (MapViewFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.child_fragment);
        // Park spans 55.726..55.733 N, 37.595..37.608 E.
        waitUntil("map on the park", () -> Math.abs(map.getCenterPoint().getLatitude() - 55.7295) < 0.002
                && Math.abs(map.getCenterPoint().getLongitude() - 37.6015) < 0.003);
    }

    /** The units of the server's notification rule for a zone (read from its state). */
    private static List<Long> ruleUnits(long zone) throws Exception {
        // The server keeps its rules in a private map field, so they are read by reflection: each
        // rule's zone field is a long and its units field a list of unit ids.
        Field rules = TrackerServer.class.getDeclaredField("rules");
        rules.setAccessible(true);
        for (Object rule : ((Map<?, ?>) rules.get(server)).values()) {
            Field id = rule.getClass().getDeclaredField("zone");
            id.setAccessible(true);
            if ((long) id.get(rule) == zone) {
                Field units = rule.getClass().getDeclaredField("units");
                units.setAccessible(true);
                // A copy is returned so later changes on the server do not alter the result; null
                // is returned when no rule matches the zone.
                return new ArrayList<>((List<Long>) units.get(rule));
            }
        }
        return null;
    }
}
