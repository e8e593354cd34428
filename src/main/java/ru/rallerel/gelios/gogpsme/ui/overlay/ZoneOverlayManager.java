/*
 * Extends osmdroid's DefaultOverlayManager, built around the given tiles overlay, to manage the
 * map's overlays. The index-based list operations, drawing and detach all hand off to the base
 * class. It also exposes a public copy-on-write list of Geozone entries that other threads can
 * read and modify without extra locking.
 */
package ru.rallerel.gelios.gogpsme.ui.overlay;

import android.graphics.Canvas;

import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;

public class ZoneOverlayManager extends DefaultOverlayManager {

    private TilesOverlay mTilesOverlay;

    /**
     * Copy-on-write lets iteration run alongside writes, since every write copies the underlying
     * array.
     */
    public final CopyOnWriteArrayList<Geozone> mRawOverlayList = new CopyOnWriteArrayList<>();

    public ZoneOverlayManager(TilesOverlay tilesOverlay) {
        super(tilesOverlay);
    }


    @Override
    public Overlay get(int index) {
        return super.get(index);
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public void add(int index, Overlay overlay) {
        super.add(index, overlay);
    }

    @Override
    public Overlay remove(int index) {

        return super.remove(index);
    }

    @Override
    public Overlay set(int index, Overlay overlay) {
        return super.set(index, overlay);
    }

    @Override
    public void onDraw(Canvas canvas, MapView mapView) {
        mapView.getProjection().getBoundingBox();
        super.onDraw(canvas, mapView);
    }

    @Override
    public void onDetach(MapView mapView) {
        super.onDetach(mapView);
    }


}
