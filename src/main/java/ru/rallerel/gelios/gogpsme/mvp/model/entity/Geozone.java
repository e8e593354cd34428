/*
 * A Realm-stored geozone made of a name, a list of Points, a radius, a description, a speed limit,
 * a colour, a max and a min Point, a selection flag and a load timestamp. A zone is built empty,
 * as an id-only stub, or from id, name and colour, and every constructor starts it selected with a
 * load timestamp of 0. In a Parcel it carries only id, name and load timestamp, so a zone read
 * back from a Parcel has no points or other geometry. cleanUp removes the Point objects the zone
 * refers to from Realm.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Geozone extends RealmObject implements ExpListChildInterface,CascadeCleanUp {
    @PrimaryKey
    private long id;

    private String name;

    private RealmList<Point> points;

    private float radius;

    private String descr;

    private float maxSpeed;

    private int color;

    private Point maxPoint;

    private Point minPoint;

    /**
     * Set to true only by the id-only constructor, where it marks an object that holds nothing but
     * its id.
     */
    private boolean isStub;

    private long loadTimeStamp;

    /**
     * Starts as true in every constructor, so a new zone counts as selected until
     * setSelected(false) is called.
     */
    private boolean isSelected;


    /**
     * Reads in the same order writeToParcel writes: id, name, load timestamp. A change on one side
     * must be matched on the other, or later fields read the wrong bytes.
     */
    protected Geozone(Parcel in) {
        this.isStub = false;
        this.isSelected = true;
        this.loadTimeStamp = 0;
        this.id = in.readLong();
        this.name = in.readString();
        this.loadTimeStamp = in.readLong();
    }

    public static final Parcelable.Creator<Geozone> CREATOR = new Parcelable.Creator<Geozone>() {
        @Override
        public Geozone createFromParcel(Parcel in) {
            return new Geozone(in);
        }

        @Override
        public Geozone[] newArray(int size) {
            return new Geozone[size];
        }
    };

    @Override
    public void cleanUp() {
        if (this.maxPoint!=null) this.maxPoint.deleteFromRealm();
        if (this.minPoint!=null) this.minPoint.deleteFromRealm();
        if (this.points!=null) this.points.deleteAllFromRealm();
    }

    @Override
    public boolean isSelected() {
        return this.isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    @Override
    public String getIcon() {
        return null;
    }

    public Geozone(){
        this.isStub = false;
        this.isSelected = true;
        this.loadTimeStamp = 0;
    }

    /**
     * Leaves name, points and every other field at null or zero, and ends with isStub true.
     */
    public Geozone(long id) {
        this.isStub = false;
        this.isSelected = true;
        this.loadTimeStamp = 0;
        this.id = id;
        this.isStub = true;
    }

    /**
     * Gives a zone with an empty point list, zero radius and speed and an empty description, so
     * those getters do not return null.
     */
    public Geozone(long id, String name, int color){
        this.isStub = false;
        this.isSelected = true;
        this.loadTimeStamp = 0;
        this.id = id;
        this.name = name;
        this.color = color;
        this.points = new RealmList<Point>();
        this.radius = 0;
        this.maxSpeed = 0;
        this.descr = "";
    }
    @Override
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RealmList<Point> getPoints() {
        return this.points;
    }

    public void setPoints(RealmList<Point> points) {
        this.points = points;
    }

    public float getRadius() {
        return this.radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getDescr() {
        return this.descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public float getMaxSpeed() {
        return this.maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    public Point getMaxPoint() {
        return this.maxPoint;
    }

    public void setMaxPoint(Point maxPoint) {
        this.maxPoint = maxPoint;
    }

    public Point getMinPoint() {
        return this.minPoint;
    }

    public void setMinPoint(Point minPoint) {
        this.minPoint = minPoint;
    }

    public long getLoadTimeStamp() {
        return this.loadTimeStamp;
    }

    public void setLoadTimeStamp(long loadTimeStamp) {
        this.loadTimeStamp = loadTimeStamp;
    }

    /**
     * Only these three fields are written, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.loadTimeStamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
