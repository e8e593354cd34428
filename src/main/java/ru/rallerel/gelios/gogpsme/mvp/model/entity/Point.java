/*
 * Realm-stored point that also travels in a Parcel. writeToParcel writes lat, lon and height with
 * writeValue, and the Parcel constructor reads them back in that same order.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/**
 * Geographic point: latitude, longitude and height (any of them may be null).
 */
public class Point extends RealmObject implements Parcelable {
    public static final Creator<Point> CREATOR = new Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel source) {
            return new Point(source);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };

    private Double lat;
    private Double lon;
    /**
     * height has no getter; it is set only through the constructor and carried through parcels.
     */
    private Double height;

    public Point() {
    }

    public Point(Double lat, Double lon, Double height) {
        this.lat = lat;
        this.lon = lon;
        this.height = height;
    }

    /**
     * readValue keeps nulls, so a point without a height comes back with height null, not 0.
     */
    protected Point(Parcel in) {
        this.lat = (Double) in.readValue(Double.class.getClassLoader());
        this.lon = (Double) in.readValue(Double.class.getClassLoader());
        this.height = (Double) in.readValue(Double.class.getClassLoader());
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.lat);
        dest.writeValue(this.lon);
        dest.writeValue(this.height);
    }
}
