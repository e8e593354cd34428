// Stand-in for osmbonuspack's MarkerClusterer: an overlay that draws its markers grouped into clusters.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MarkerClusterer extends Overlay {

    protected ArrayList<Marker> mItems = new ArrayList<>();
    protected ArrayList<StaticCluster> mClusters = new ArrayList<>();
    protected Bitmap mClusterIcon;
    protected int mLastZoomLevel = -1;

    public MarkerClusterer(Context ctx) {
        super(ctx);
    }

    /** Groups the items for the map's current zoom level. */
    public abstract ArrayList<StaticCluster> clusterer(MapView mapView);

    /** Builds the marker that stands for a cluster of several items. */
    public abstract Marker buildClusterMarker(StaticCluster cluster, MapView mapView);

    /** Gives each cluster its marker: the item itself for a single one, else buildClusterMarker. */
    public abstract void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView);

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    /** Adds a marker; it shows once the items are clustered again (zoom change or invalidate). */
    public void add(Marker marker) {
        mItems.add(marker);
    }

    /** Makes the next draw cluster the items again. */
    public void invalidate() {
        mLastZoomLevel = -1;
    }

    /** The live list of items. */
    public ArrayList<Marker> getItems() {
        return mItems;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow)
            return;
        int zoomLevel = mapView.getZoomLevel();
        if (zoomLevel != mLastZoomLevel && !mapView.isAnimating()) {
            mClusters = clusterer(mapView);
            renderer(mClusters, canvas, mapView);
            mLastZoomLevel = zoomLevel;
        }
        for (StaticCluster cluster : mClusters) {
            cluster.getMarker().draw(canvas, mapView, false);
        }
    }

    private List<StaticCluster> reversedClusters() {
        List<StaticCluster> clusters = new ArrayList<>(mClusters);
        Collections.reverse(clusters);
        return clusters;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onSingleTapConfirmed(event, mapView))
                return true;
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onLongPress(event, mapView))
                return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onTouchEvent(event, mapView))
                return true;
        }
        return false;
    }
}
