/*
 * Realm entity for a named group of geozones, shown as an expandable list group whose title is its
 * name and whose children come from getItems. It can also travel as a Parcelable. writeToParcel
 * and the Parcel constructor must keep the same order: id, name, load time, a has-units flag, then
 * the count and each zone. loadTimeStamp starts at 0.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.Case;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * Named set of geozones stored in Realm under a primary key id, the zone counterpart of Group.
 */
public class GroupOfZone extends RealmObject implements Parcelable, ExpListGroupInterface<Geozone>
{
    @PrimaryKey
    private Long id;

    private String name;

    private RealmList<Geozone> units;

    private long loadTimeStamp;

    public GroupOfZone() {
        this.loadTimeStamp = 0l;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Geozone> getUnits() {
        return units;
    }

    public void setUnits(RealmList<Geozone> units) {
        this.units = units;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * Returns non-stub zones whose name contains the filter, ignoring case.
     */
    @Override
    public RealmResults<Geozone> getItems(String filter) {
        // Runs a query on the units list, so units must not be null when this is called.
        return units.where().equalTo("isStub", false)
                .contains("name", filter, Case.INSENSITIVE).findAll();
    }

    public long getLoadTimeStamp() {
        return loadTimeStamp;
    }

    public void setLoadTimeStamp(long loadTimeStamp) {
        this.loadTimeStamp = loadTimeStamp;
    }

    @Override
    public String toString() {
        return getName();
    }

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is unboxed here, so it must be set before parceling; a null id throws
        // NullPointerException.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.loadTimeStamp);
        // The flag byte tells the reader whether a count and zones follow; a null list and an
        // empty list both write 0.
        dest.writeByte((byte) ((this.units != null && this.units.size() > 0) ? 1 : 0));
        if (this.units != null && this.units.size() > 0) {
            dest.writeInt(this.units.size());
            for (Geozone o : this.units) {
                dest.writeParcelable(o, flags);
            }
        }
    }

    protected GroupOfZone(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.loadTimeStamp = in.readLong();
        // With flag 0, units stays null. A group sent with an empty list therefore comes back with
        // getUnits() returning null, not an empty list.
        if (in.readByte() == 1) {
            int size = in.readInt();
            this.units = new RealmList<>();
            for (int i = 0; i < size; i++) {
                // Zones are read back in the order written, using Geozone's class loader.
                this.units.add(in.<Geozone>readParcelable(Geozone.class.getClassLoader()));
            }
        }
    }

    public static final Creator<GroupOfZone> CREATOR = new Creator<GroupOfZone>() {
        @Override
        public GroupOfZone createFromParcel(Parcel source) {
            return new GroupOfZone(source);
        }

        @Override
        public GroupOfZone[] newArray(int size) {
            return new GroupOfZone[size];
        }
    };
    //endregion
}
