/*
 * Stores a named group in Realm with a Long primary key, an icon string, a load timestamp and a
 * list of Unit objects. Through ExpListGroupInterface it gives an expandable list a title and a
 * filtered query over its units. It is also Parcelable: it writes id, name, timestamp and icon,
 * then the units list behind a presence flag.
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

import ru.rallerel.gelios.gogpsme.mvp.model.RealmLong;

public class Group extends RealmObject implements Parcelable, ExpListGroupInterface<Unit>
{

    /**
     * uID группы
     */
    @PrimaryKey
    private Long id;

    /**
     * Наименование группы
     */
    private String name;

    /**
     * Содержимое группы
     */
    private RealmList<Unit> units;

    /**
     *  Дата и время последнего обновления
     */
    private long loadTimeStamp;

    private String icon;

    /**
     * loadTimeStamp starts at 0, while id, name, icon and units stay null until they are set.
     */
    public Group() {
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

    public List<Unit> getUnits() {
        return units;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) { this.icon = icon; }

    public void setUnits(RealmList<Unit> units) {
        this.units = units;
    }

    /**
     * The list title is the group name, the same value that toString returns.
     */
    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * Queries this group's units in Realm, drops those whose isStub is true and keeps those whose
     * name contains filter in any letter case. For example, filter "car" matches "Car 1" and "Red
     * CAR". units must be non-null.
     */
    @Override
    public RealmResults<Unit> getItems(String filter) {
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

    /**
     * id is written with writeLong, which takes a primitive, so id must be set before parceling.
     * The unit list gets a flag byte of 1 plus a size and the items only when it is non-empty.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.loadTimeStamp);
        dest.writeString(this.icon);
        dest.writeByte((byte) ((this.units != null && this.units.size() > 0) ? 1 : 0));
        if (this.units != null && this.units.size() > 0) {
            dest.writeInt(this.units.size());
            for (Unit o : this.units) {
                dest.writeParcelable(o, flags);
            }
        }
    }

    /**
     * Reads id, name, timestamp, icon, then units, in writeToParcel order. With flag 0, units stays null
     * rather than empty.
     */
    protected Group(Parcel in) {
        this.loadTimeStamp = 0;
        this.id = in.readLong();
        this.name = in.readString();
        this.loadTimeStamp = in.readLong();
        this.icon = in.readString();
        if (in.readByte() == 1) {
            int size = in.readInt();
            this.units = new RealmList<>();
            for (int i = 0; i < size; i++) {
                this.units.add(in.<Unit>readParcelable(RealmLong.class.getClassLoader()));
            }
        }
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
    //endregion
}
