/*
 * An osmdroid overlay that holds a plain list of markers and passes drawing and touch handling to
 * each of them in the order they were added. It does not group markers. For each touch callback,
 * the first marker that reports the event as handled consumes it, and later markers never see it.
 * Markers come in through add and leave only through clear, and neither call redraws the map.
 */
package ru.rallerel.gelios.gogpsme.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class ParkingMarkersClusterer extends Overlay {

    /**
     * getItems returns this same list, so callers that change the returned list change what is
     * drawn and hit-tested.
     */
    protected ArrayList<Marker> mItems;

    public ParkingMarkersClusterer(Context ctx) {
        super(ctx);
        mItems = new ArrayList<>();
    }

    /**
     * adds a Marker to itself. Does NOT refresh the map.
     */
    public void add(Marker m) {
        mItems.add(m);
    }

    public Marker getItem(int position) {
        return mItems.get(position);
    }

    public ArrayList<Marker> getItems() {
        return mItems;
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, boolean shadow) {
        // Markers are drawn in list order, so a marker added later paints over the ones added
        // before it.
        for (Marker item : mItems) {
            item.draw(canvas, mapView, shadow);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        // The loop stops at the first marker that handles the tap; false when the list is empty or
        // no marker handled it, letting other overlays receive the event.
        for (Marker item : mItems) {
            if (item.onSingleTapConfirmed(event, mapView))
                return true;
        }
        return false;
    }

    @Override
    public boolean onLongPress(final MotionEvent event, final MapView mapView) {
        for (Marker item : mItems) {
            if (item.onLongPress(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
        for (Marker item : mItems) {
            if (item.onTouchEvent(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        mItems.clear();
    }

}
