/*
 * Clusters unit markers by screen radius and gives each cluster marker a click handler. On a
 * click, the handler centres the map on the cluster, zooms to the box that covers every unit in
 * it, and then hands the click to the listener supplied at construction. The class also allows a
 * single unit marker to be removed from the inherited item list.
 */
package ru.rallerel.gelios.gogpsme.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class UnitMarkersClusterer extends RadiusMarkerClusterer {

    /**
     * Called after the cluster zoom on every cluster click, so it must be non-null for cluster
     * clicks to complete.
     */
    Marker.OnMarkerClickListener onMarkerClickListener;

    public UnitMarkersClusterer(Context context, Marker.OnMarkerClickListener onMarkerClickListener) {
        super(context);
        this.onMarkerClickListener = onMarkerClickListener;

    }
    @Override public Marker buildClusterMarker(final StaticCluster cluster, final MapView mapView){
        Marker m = super.buildClusterMarker(cluster, mapView);
        // Storing the cluster on the marker lets the outer listener reach the grouped items
        // through getRelatedObject.
        m.setRelatedObject(cluster);
        m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                //realize zoom to bounding box
                mapView.getController().animateTo(marker.getPosition());
                // Collects the position of every item in the cluster; for three units the box
                // spans their lowest to highest latitude and longitude.
                int nItems = cluster.getSize();
                List<IGeoPoint> positions = new ArrayList(nItems);
                for (int i=0; i<nItems; i++){
                    positions.add(cluster.getItem(i).getPosition());
                }
                BoundingBox bb = BoundingBox.fromGeoPoints(positions);
                // Zooms without animation right after the animated pan, so the final view is the
                // bounding box, not just the cluster centre.
                mapView.zoomToBoundingBox(bb, false);
                onMarkerClickListener.onMarkerClick(marker, mapView);
                // Returning false reports the tap as not consumed by this marker.
                return false;
            }
        });
        return m;
    }


    /**
     * Only removes the marker from the inherited item list; the map is not refreshed here.
     */
    public void remove(Marker marker) {
        mItems.remove(marker);
    }
}
