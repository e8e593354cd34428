package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.rallerel.gelios.gogpsme.ui.activity.SelectZoneActivity;

/** Geozones: the list of zones without a group, its refresh, picking and deleting a zone, and creating one. */
public class GeozoneTest extends AppRun {

    @Before
    public void logInDemo() {
        server.deliveryDelay = 0;
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        logIn("demo", "012017");
    }

    /** Opens the zone list as the map tab's left toolbar button does (no extras, for a result). */
    private static SelectZoneActivity openZoneList() {
        return Robolectric.buildActivity(SelectZoneActivity.class, new Intent(app(), SelectZoneActivity.class))
                .setup().get();
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.expanded_list_unit);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.childTextView)).getText().toString());
        }
        return names;
    }

    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.expanded_list_unit);
        rows(activity);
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
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Asks the server replacement itself (as the demo account) for one of its lists. */
    private static JsonArray ask(String svc) throws Exception {
        URL url = new URL("http://" + System.getProperty("server.address") + "/sdk/?svc=" + svc
                + "&login=demo&pass=012017&params=" + URLEncoder.encode("{}", StandardCharsets.UTF_8.name()));
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonArray();
        }
    }

    private static List<String> serverZones() throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement zone : ask("get_geozones")) {
            names.add(zone.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    @Test
    public void listsZonesWithoutGroupRefreshesAndReturnsTheTappedOne() throws Exception {
        SelectZoneActivity activity = openZoneList();
        assertTrue(rows(activity).isEmpty());

        pullToRefresh(activity);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_unit);
        waitUntil("zones listed", () -> rows(activity).contains("Park"));
        waitUntil("refresh done", () -> !refresh.isRefreshing());
        assertEquals(List.of("Park"), rows(activity));

        row(activity, "Park").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(124L, shadowOf(activity).getResultIntent().getLongExtra("ids", -1));
    }

    @Test
    public void deleteIconRemovesTheZone() throws Exception {
        SelectZoneActivity activity = openZoneList();
        pullToRefresh(activity);
        waitUntil("zones listed", () -> rows(activity).contains("Park"));

        row(activity, "Park").findViewById(R.id.childIndicatorView).performClick();
        waitUntil("row gone", () -> rows(activity).isEmpty());
        assertFalse(serverZones().contains("Park"));
        assertTrue(serverZones().contains("School"));
        assertFalse(activity.isFinishing());
    }
}
