/*
 * A Marker that exposes its protected icon drawable, so ParkingInfoWindow can switch the icon's
 * selected state.
 */
package ru.rallerel.gelios.gogpsme.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ParkingMarker extends Marker {
    public ParkingMarker(MapView mapView) {
        super(mapView);
    }

    public ParkingMarker(MapView mapView, Context resourceProxy) {
        super(mapView, resourceProxy);
    }

    /**
     * Returns the marker's own drawable rather than a copy, so state changes made on it show on
     * the map.
     */
    public Drawable getIcon(){
        return this.mIcon;
    }
}
