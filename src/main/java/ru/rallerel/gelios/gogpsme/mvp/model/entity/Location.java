package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import io.realm.RealmObject;

/**
 * Position estimated from a unit's last message params (e.g. wifi), with its accuracy in metres.
 */
public class Location extends RealmObject {
    private int accuracy;
    private LatLon latlon;

    public Location() {
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public LatLon getLatlon() {
        return latlon;
    }

    public void setLatlon(LatLon latlon) {
        this.latlon = latlon;
    }
}
