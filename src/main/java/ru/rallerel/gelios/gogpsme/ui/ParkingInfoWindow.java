/*
 * An info window for parking markers that keeps at most one window open on the map. While the
 * window is open it puts the marker's icon into the selected drawable state, and it clears that
 * state on close. onOpen must come before onClose, since onClose uses the marker reference that
 * onOpen stores.
 */
package ru.rallerel.gelios.gogpsme.ui;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

public class ParkingInfoWindow extends BasicInfoWindow {
    protected ParkingMarker mMarkerRef;
    public ParkingInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);

    }

    public void onOpen(final Object item){
        // Closes every other open info window on this map before opening, so only one stays open.
        closeAllInfoWindowsOn(mMapView);

        super.onOpen(item);
        // The opened item must be a ParkingMarker, or the cast throws.
        this.mMarkerRef = ((ParkingMarker)item);
        // Marks the icon selected, so a state-based drawable can show its selected look.
        this.mMarkerRef.getIcon().setState(new int[]{android.R.attr.state_selected});
    }

    public void onClose(){
        super.onClose();
        // Resets the icon to no state and drops the reference. This relies on an earlier onOpen.
        this.mMarkerRef.getIcon().setState(new int[0]);
        this.mMarkerRef = null;
    }
}
