/*
 * Stores one long as a Realm object and makes it Parcelable by writing and reading only that
 * value.
 */
package ru.rallerel.gelios.gogpsme.mvp.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

public class RealmLong extends RealmObject implements Parcelable {
    public static final Creator<RealmLong> CREATOR = new Creator<RealmLong>() {
        public RealmLong createFromParcel(Parcel source) {
            return new RealmLong(source);
        }

        public RealmLong[] newArray(int size) {
            return new RealmLong[size];
        }
    };
    private long val;

    /**
     * Realm needs a public no-argument constructor to build instances itself.
     */
    public RealmLong() {
    }

    public RealmLong(long val) {
        this.val = val;
    }

    public long getVal() {
        return this.val;
    }

    public void setVal(long val) {
        this.val = val;
    }

    /**
     * Reads back the single long that writeToParcel wrote, so the two must stay in the same order.
     */
    public RealmLong(Parcel in) {
        this.val = in.readLong();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.val);
    }

    public int describeContents() {
        return 0;
    }

}
