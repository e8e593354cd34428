package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.ui.ParkingMarkersClusterer;
import ru.rallerel.gelios.gogpsme.ui.UnitMarker;
import ru.rallerel.gelios.gogpsme.ui.UnitMarkersClusterer;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.events.TrafficSettingsChangedEvent;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabMapFragment;
import ru.rallerel.gelios.gogpsme.utils.GoGpsUtils;
import ru.rallerel.gelios.utils.Utils;

/**
 * The Map tab: the selected units and zones on the map, the marker popup, wake-up commands, the map's
 * buttons and its saved state; the track of a chosen interval. With no network here the map has no tiles.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest extends AppRun {

    private ActivityController<MainActivity> controller;
    private TabLayout tabs;

    /** Logs in, opens the main screen and selects the Map tab. */
    private View openMap() {
        server.deliveryDelay = 0;
        logIn("demo", "012017");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Realm realm = Realm.getDefaultInstance();
        waitUntil("units stored", () -> realm.where(Unit.class).count() == 4);
        tabs = controller.get().findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        View tab = tab();
        waitUntil("unit markers", () -> map(tab, R.id.content_frame) != null && units(map(tab, R.id.content_frame)).size() == 4);
        return tab;
    }

    private View tab() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof TabMapFragment) return f.getView();
        }
        return null;
    }

    private static MapView map(View tab, int frame) {
        return tab.findViewById(frame).findViewById(R.id.mapView);
    }

    private static <T extends Overlay> T overlay(MapView map, Class<T> type, int index) {
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o) && index-- == 0) return type.cast(o);
        }
        return null;
    }

    private static List<Marker> units(MapView map) {
        return overlay(map, UnitMarkersClusterer.class, 0).getItems();
    }

    private static Marker unit(MapView map, String name) {
        for (Marker m : units(map)) if (m.getTitle().equals(name)) return m;
        return null;
    }

    /** Titles (sorted) of the zones drawn on the map's zone layer (0) or WPS layer (1). */
    private static List<String> zones(MapView map, int layer) {
        List<String> titles = new ArrayList<>();
        for (Overlay o : overlay(map, FolderOverlay.class, layer).getItems()) titles.add(((Polygon) o).getTitle());
        titles.sort(null);
        return titles;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** A finger's tap on the map at a point a little above the given one (where the pin is drawn). */
    private void tap(MapView map, IGeoPoint at) throws Exception {
        map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888))); // a frame: the overlays place their markers
        android.graphics.Point p = map.getProjection().toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 20, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 20, 0));
        idle(500);
    }

    private static long count(List<String> list, String item) {
        return list.stream().filter(item::equals).count();
    }

    @Test
    public void mapShowsUnitsAndZonesAndWakesTheUnitsUp() throws Exception {
        View tab = openMap();
        MapView map = map(tab, R.id.content_frame);
        Realm realm = Realm.getDefaultInstance();

        // Each unit at its last position; Anna reported minutes ago, Mark's watch has had no satellite fix
        // since it went indoors (located by Wi-Fi), so his marker shows a stale fix.
        assertEquals(new GeoPoint(55.752, 37.593), unit(map, "Anna").getPosition());
        assertEquals(new GeoPoint(55.7698, 37.5825), unit(map, "Mark").getPosition());
        assertEquals(new GeoPoint(55.791, 37.531), unit(map, "Family car").getPosition());
        assertEquals(2, ((UnitMarker) unit(map, "Anna")).getImageLevel());
        assertEquals(0, ((UnitMarker) unit(map, "Mark")).getImageLevel());
        assertEquals(List.of("Park", "School"), zones(map, 0));

        // Selecting the tab sent every unit a wake-up command; reselecting it sends them again.
        for (Unit u : realm.where(Unit.class).findAll()) {
            String wakeUp = GoGpsUtils.getWakeUpCommand(u.getHvId());
            waitUntil("wake-up of " + u.getName(), () -> {
                try {
                    return commands(u.getId()).contains(wakeUp);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
        String markWakeUp = GoGpsUtils.getWakeUpCommand(realm.where(Unit.class).equalTo("id", 43L).findFirst().getHvId());
        controller.get().getIntent().putExtra(MainActivity.LAST_SELECTED_UNIT, 43L);
        tabs.getTabAt(1).select();
        waitUntil("second wake-up of Mark", () -> {
            try {
                return count(commands(43), markWakeUp) == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // ... and centres the map on the chosen unit.
        idle(1000);
        assertEquals(17.0, map.getZoomLevelDouble(), 0.01);
        assertEquals(55.7698, map.getMapCenter().getLatitude(), 0.0005);

        // A tap on Mark's marker opens his popup with the address his watch reported.
        tap(map, unit(map, "Mark").getPosition());
        waitUntil("Mark's popup", () -> tab.findViewById(R.id.window_title) != null
                && text(tab, R.id.window_title).equals("Mark") && text(tab, R.id.info_address).contains("Sports club"));
        // Refreshing him there asks the server where his Wi-Fi points are; the circle shows that area.
        MainPrefs.INSTANCE.setRefreshInterval(3);
        ModelImpl.getInstance().intervalChanged();
        waitUntil("Mark's WPS circle", () -> zones(map, 1).contains("Mark (WPS)")
                && ((Polygon) overlay(map, FolderOverlay.class, 1).getItems().get(0)).getBounds().contains(55.7698, 37.5825));
        // The popup closes with its button.
        tab.findViewById(R.id.close_window_button).performClick();
        idle(100);
        assertNull(tab.findViewById(R.id.window_title));

        // Zones hide and show again with their button; the choice is kept.
        tab.findViewById(R.id.geozone_shown).performClick();
        assertTrue(zones(map, 0).isEmpty());
        assertFalse(MainPrefs.INSTANCE.getSelectAllZones());
        tab.findViewById(R.id.geozone_shown).performClick();
        assertEquals(List.of("Park", "School"), zones(map, 0));

        // Zoom buttons.
        tab.findViewById(R.id.zoom_in).performClick();
        idle(1000);
        assertEquals(18.0, map.getZoomLevelDouble(), 0.01);
        tab.findViewById(R.id.zoom_out).performClick();
        idle(1000);
        assertEquals(17.0, map.getZoomLevelDouble(), 0.01);

        // Traffic: its tiles (from the tile server the app names) lie over the map while the setting is on.
        MainPrefs.INSTANCE.setTrafficSwitch(true);
        EventBus.getDefault().post(new TrafficSettingsChangedEvent());
        assertNotNull(overlay(map, TilesOverlay.class, 0));
        MainPrefs.INSTANCE.setTrafficSwitch(false);
        EventBus.getDefault().post(new TrafficSettingsChangedEvent());
        assertNull(overlay(map, TilesOverlay.class, 0));

        // My location (on by default): without Play services the position comes from the platform's GPS
        // provider. Turned off and on again, the map moves to it.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        View myLocation = tab.findViewById(R.id.my_location);
        myLocation.performClick();
        assertFalse(MainPrefs.INSTANCE.getShowMyPosition());
        assertEquals(0, ((ImageView) myLocation).getDrawable().getLevel());
        myLocation.performClick();
        idle(100);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7400);
        here.setLongitude(37.6100);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        idle(500);
        myLocation.performClick();
        myLocation.performClick();
        idle(1000);
        assertTrue(MainPrefs.INSTANCE.getShowMyPosition());
        assertEquals(1, ((ImageView) myLocation).getDrawable().getLevel());
        assertEquals(55.7400, map.getMapCenter().getLatitude(), 0.0005);

        // The map's zoom and centre are kept when the screen is paused and put back when it returns.
        double zoom = map.getZoomLevelDouble();
        controller.pause();
        assertEquals((int) zoom, MainPrefs.INSTANCE.getMapLastZoomLevel());
        assertEquals(55.7400, MainPrefs.INSTANCE.getMapLastPositionLat(), 0.0005);
        controller.resume();
        while (map(tab, R.id.content_frame) == null) shadowOf(Looper.getMainLooper()).runOneTask();
        MapView restored = map(tab, R.id.content_frame);
        restored.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1072, View.MeasureSpec.EXACTLY));
        restored.layout(0, 0, 720, 1072); // the first frame of the new map, before anything else runs
        assertEquals((int) zoom, restored.getZoomLevel());
        assertEquals(55.7400, restored.getMapCenter().getLatitude(), 0.0005);
    }

    /** The line on the track fragment's map, once that fragment is there. */
    private static Polyline track(View tab) {
        MapView map = map(tab, R.id.sliding_frame);
        return map == null ? null : overlay(map, Polyline.class, 0);
    }

    @Test
    public void showsTheTrackOfAChosenInterval() throws Exception {
        View tab = openMap();

        // The track button shows today's track of the selected unit (Anna): a line between start and finish.
        tab.findViewById(R.id.toolbar_right_button).performClick();
        waitUntil("today's track", () -> track(tab) != null && !track(tab).getPoints().isEmpty());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.track_control).getVisibility());

        // A week is read in 48-hour pages; all of the seeded two days come together: Anna's four trips.
        tab.findViewById(R.id.btn_week).performClick();
        waitUntil("the week's track", () -> track(tab) != null && text(tab, R.id.title_track_time).equals("Time: 1h 45min 0s"));
        assertTrue(text(tab, R.id.title_track_distance).matches("Distance: [1-9][0-9]*\\.[0-9]{2} km"));
        MapView trackMap = map(tab, R.id.sliding_frame);
        List<Marker> pins = overlay(trackMap, ParkingMarkersClusterer.class, 0).getItems();
        assertTrue("start, finish and stops: " + pins.size(), pins.size() > 2);
        picture(controller.get(), "map");

        // Yesterday has seeded positions.
        tab.findViewById(R.id.btn_yesterday).performClick();
        waitUntil("yesterday's track", () -> track(tab) != null && !track(tab).getPoints().isEmpty());

        // More: an interval chosen with the date-time pickers; ten days ago holds no positions.
        tab.findViewById(R.id.btn_more).performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -10);
        for (int id : new int[]{R.id.date_time_from, R.id.date_time_to}) {
            View picker = dialog.findViewById(id);
            assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()), text(picker, R.id.date));
            picker.findViewById(R.id.date).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("no track data", () -> controller.get().getString(R.string.no_track_data).equals(latestToast()));
        assertEquals("Distance: 0.00 km", text(tab, R.id.title_track_distance));

        // The track button again hides the controls and the track.
        tab.findViewById(R.id.toolbar_right_button).performClick();
        idle(100);
        assertEquals(View.GONE, tab.findViewById(R.id.track_control).getVisibility());
        assertNull(map(tab, R.id.sliding_frame));
    }

    @Test
    public void leavingTheAppWithTheIntervalDialogOpenKeepsMyLocation() throws Exception {
        View tab = openMap();
        tab.findViewById(R.id.toolbar_right_button).performClick();
        waitUntil("today's track", () -> track(tab) != null);
        tab.findViewById(R.id.btn_more).performClick();
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The user leaves the app with the interval dialog open and comes back.
        controller.pause().stop();
        controller.restart().resume();
        waitUntil("the map back", () -> map(tab, R.id.content_frame) != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // My location (on) is shown again on both maps: updates run and the button says so.
        for (int frame : new int[]{R.id.content_frame, R.id.sliding_frame}) {
            assertTrue(overlay(map(tab, frame), MyLocationNewOverlay.class, 0).isMyLocationEnabled());
            assertEquals(1, ((ImageView) tab.findViewById(frame).findViewById(R.id.my_location)).getDrawable().getLevel());
        }
    }

    /** The reports the server holds for a unit from one time to another (seconds). */
    private static List<JsonObject> reports(long unit, long from, long to) throws Exception {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : svc("get_unit_msgs", "{\"id_unit\":" + unit + ",\"from\":" + from + ",\"to\":" + to + "}").getAsJsonArray()) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static long time(JsonObject report) {
        return report.get("time").getAsLong();
    }

    private static boolean moving(JsonObject report) {
        return report.get("speed").getAsInt() > 0;
    }

    /** The pin of the track's map showing the given duration. */
    private static Marker pin(View tab, String duration) {
        for (Marker m : overlay(map(tab, R.id.sliding_frame), ParkingMarkersClusterer.class, 0).getItems()) {
            if (duration.equals(m.getSnippet())) return m;
        }
        return null;
    }

    private static void pick(AlertDialog dialog, int id, Calendar at) {
        View picker = dialog.findViewById(id);
        picker.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        picker.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void trackStopsAndTripsRunToTheLastReport() throws Exception {
        View tab = openMap();

        // The week's track is read in 48-hour pages and ends parked: its last parking pin stands where Anna
        // arrived and lasts to her last report.
        tab.findViewById(R.id.toolbar_right_button).performClick();
        waitUntil("today's track", () -> track(tab) != null && !track(tab).getPoints().isEmpty());
        tab.findViewById(R.id.btn_week).performClick();
        waitUntil("the week's track", () -> text(tab, R.id.title_track_time).equals("Time: 1h 45min 0s"));
        List<JsonObject> all = reports(42, 0, System.currentTimeMillis() / 1000);
        int arrival = all.size() - 1;
        while (!moving(all.get(arrival - 1))) arrival--;
        JsonObject arrived = all.get(arrival);
        String parked = Utils.timeDiffFormat(app(), (time(all.get(all.size() - 1)) - time(arrived)) * 1000);
        assertNotNull(parked, pin(tab, parked));
        assertEquals(new GeoPoint(arrived.get("lat").getAsDouble(), arrived.get("lon").getAsDouble()),
                pin(tab, parked).getPosition());

        // An interval that ends while she walks: the moving time runs from her start to her last report.
        Calendar from = Calendar.getInstance();
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        from.add(Calendar.HOUR_OF_DAY, -3);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.HOUR_OF_DAY, 1);
        tab.findViewById(R.id.btn_more).performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(dialog, R.id.date_time_from, from);
        pick(dialog, R.id.date_time_to, to);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<JsonObject> walk = reports(42, from.getTimeInMillis() / 1000, to.getTimeInMillis() / 1000);
        int start = 0;
        while (!moving(walk.get(start))) start++;
        assertTrue(moving(walk.get(walk.size() - 1)));
        String moving = String.format("%s: %s", app().getString(R.string.title_track_time),
                Utils.timeDiffFormat(app(), (time(walk.get(walk.size() - 1)) - time(walk.get(start))) * 1000));
        waitUntil("the walk's track", () -> text(tab, R.id.title_track_time).equals(moving));
    }
}
