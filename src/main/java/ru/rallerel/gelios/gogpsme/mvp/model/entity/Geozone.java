package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.ru_rallerel_gelios_gogpsme_mvp_model_entity_GeozoneRealmProxyInterface;

/**
 * Realm-stored zone that also acts as an expandable-list child. The points list and the min/max
 * bound points belong to the zone, and cleanUp removes them.
 */
@SuppressWarnings("ALL")
public class Geozone extends RealmObject implements ExpListChildInterface,CascadeCleanUp,
        ru_rallerel_gelios_gogpsme_mvp_model_entity_GeozoneRealmProxyInterface {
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

    private boolean isStub;

    private long loadTimeStamp;

    private boolean isSelected;


    /**
     * Only id, name and loadTimeStamp are read back from a parcel, in that order, matching
     * writeToParcel. Points, bounds, radius, color and descr keep their Java defaults, so points
     * is null here.
     */
    protected Geozone(Parcel in) {
        // Runs first, so a Realm proxy has its object context before any field setter below is
        // called.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isStub(false);
        realmSet$isSelected(true);
        realmSet$loadTimeStamp(0);
        realmSet$id(in.readLong());
        realmSet$name(in.readString());
        // Replaces the default 0 set a few lines above.
        realmSet$loadTimeStamp(in.readLong());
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

    /**
     * Deletes only the owned Points, not the zone itself. It needs a Realm write transaction. The
     * null checks let stubs and parcel-built zones, which have no points or bounds, pass through.
     */
    @Override
    public void cleanUp() {
        if (realmGet$maxPoint()!=null) realmGet$maxPoint().deleteFromRealm();
        if (realmGet$minPoint()!=null) realmGet$minPoint().deleteFromRealm();
        if (realmGet$points()!=null) realmGet$points().deleteAllFromRealm();
    }

    @Override
    public boolean isSelected() {
        return realmGet$isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        realmSet$isSelected(selected);
    }

    @Override
    public String getIcon() {
        return null;
    }

    public Geozone(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isStub(false);
        realmSet$isSelected(true);
        realmSet$loadTimeStamp(0);
    }

    /**
     * Placeholder zone that carries only an id. isStub is set to true after the shared defaults
     * reset it to false. Points stay null.
     */
    public Geozone(long id) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isStub(false);
        realmSet$isSelected(true);
        realmSet$loadTimeStamp(0);
        this.realmSet$id(id);
        this.realmSet$isStub(true);
    }

    /**
     * Fully built zone. It starts with an empty points list, zero radius and maxSpeed, and an
     * empty descr, so those getters do not return null.
     */
    public Geozone(long id, String name, int color){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isStub(false);
        realmSet$isSelected(true);
        realmSet$loadTimeStamp(0);
        realmSet$id(id);
        realmSet$name(name);
        realmSet$color(color);
        this.realmSet$points(new RealmList<Point>());
        this.realmSet$radius(0);
        this.realmSet$maxSpeed(0);
        this.realmSet$descr("");
    }
    @Override
    public long getId() {
        return realmGet$id();
    }

    public void setId(long id) {
        this.realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        this.realmSet$name(name);
    }

    public RealmList<Point> getPoints() {
        return realmGet$points();
    }

    public void setPoints(RealmList<Point> points) {
        this.realmSet$points(points);
    }

    public float getRadius() {
        return realmGet$radius();
    }

    public void setRadius(float radius) {
        this.realmSet$radius(radius);
    }

    public String getDescr() {
        return realmGet$descr();
    }

    public void setDescr(String descr) {
        this.realmSet$descr(descr);
    }

    public float getMaxSpeed() {
        return realmGet$maxSpeed();
    }

    public void setMaxSpeed(float maxSpeed) {
        this.realmSet$maxSpeed(maxSpeed);
    }

    public int getColor() {
        return realmGet$color();
    }

    public void setColor(int color) {
        this.realmSet$color(color);
    }

    /**
     * The list row title is the zone name.
     */
    @Override
    public String getTitle() {
        return realmGet$name();
    }

    public Point getMaxPoint() {
        return realmGet$maxPoint();
    }

    public void setMaxPoint(Point maxPoint) {
        this.realmSet$maxPoint(maxPoint);
    }

    public Point getMinPoint() {
        return realmGet$minPoint();
    }

    public void setMinPoint(Point minPoint) {
        this.realmSet$minPoint(minPoint);
    }

    public long getLoadTimeStamp() {
        return realmGet$loadTimeStamp();
    }

    public void setLoadTimeStamp(long loadTimeStamp) {
        this.realmSet$loadTimeStamp(loadTimeStamp);
    }

    /**
     * The write order (id, name, loadTimeStamp) must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(realmGet$id());
        dest.writeString(realmGet$name());
        dest.writeLong(realmGet$loadTimeStamp());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int realmGet$color() {
        return color;
    }

    @Override
    public String realmGet$descr() {
        return descr;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isSelected() {
        return isSelected;
    }

    @Override
    public boolean realmGet$isStub() {
        return isStub;
    }

    @Override
    public long realmGet$loadTimeStamp() {
        return loadTimeStamp;
    }

    @Override
    public Point realmGet$maxPoint() {
        return maxPoint;
    }

    @Override
    public float realmGet$maxSpeed() {
        return maxSpeed;
    }

    @Override
    public Point realmGet$minPoint() {
        return minPoint;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public RealmList realmGet$points() {
        return points;
    }

    @Override
    public float realmGet$radius() {
        return radius;
    }

    @Override
    public void realmSet$color(int color) {
        this.color = color;
    }

    @Override
    public void realmSet$descr(String descr) {
        this.descr = descr;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$isSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public void realmSet$isStub(boolean isStub) {
        this.isStub = isStub;
    }

    @Override
    public void realmSet$loadTimeStamp(long loadTimeStamp) {
        this.loadTimeStamp = loadTimeStamp;
    }

    @Override
    public void realmSet$maxPoint(Point maxPoint) {
        this.maxPoint = maxPoint;
    }

    @Override
    public void realmSet$maxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    @Override
    public void realmSet$minPoint(Point minPoint) {
        this.minPoint = minPoint;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$points(RealmList points) {
        this.points = points;
    }

    @Override
    public void realmSet$radius(float radius) {
        this.radius = radius;
    }
}
