/*
 * Latitude and longitude pair stored in Realm and set only through the two-argument constructor;
 * Realm requires the empty one, which leaves both values 0.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import io.realm.RealmObject;

public class LatLon extends RealmObject {
    private double lat;
    private double lng;

    public LatLon() {
    }

    public LatLon(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
