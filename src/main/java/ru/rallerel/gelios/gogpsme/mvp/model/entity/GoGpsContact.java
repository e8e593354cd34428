/*
 * Holds a phone contact with a name, a number and a nullable position, read by Gson under the keys
 * n, ph and position. In a Parcel a presence byte goes before the position, so a null position
 * comes back as null. The class also declares four public string constants.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class GoGpsContact extends RealmObject implements Parcelable {
    public static final String SOS1 = "sos1";
    public static final String SOS2 = "sos2";
    public static final String SOS3 = "sos3";
    public static final String CENTER = "centr";

    @SerializedName("n")
    String name;
    @SerializedName("ph")
    String number;
    @SerializedName("position")
    Integer position;

    /**
     * Mirrors writeToParcel: after name and number, a 0 byte means a null position, and any other
     * byte is followed by the int.
     */
    protected GoGpsContact(Parcel in) {
        this.position = 0;
        this.name = in.readString();
        this.number = in.readString();
        this.position = in.readByte() == 0 ? null : in.readInt();
    }

    /**
     * Position starts at 0 rather than null.
     */
    public GoGpsContact() {
        this.position = 0;
    }

    /**
     * A null position passed here replaces the default 0.
     */
    public GoGpsContact(String name, String number, Integer position) {
        this.position = 0;
        this.name = name;
        this.number = number;
        this.position = position;
    }


    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public Integer getPosition() {
        return this.position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.number);
        if (this.position == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.position);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoGpsContact> CREATOR = new Creator<GoGpsContact>() {
        @Override
        public GoGpsContact createFromParcel(Parcel in) {
            return new GoGpsContact(in);
        }

        @Override
        public GoGpsContact[] newArray(int size) {
            return new GoGpsContact[size];
        }
    };

    /**
     * Two contacts are equal when name, number and position all match by equals, called on this
     * contact's values.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof GoGpsContact)) return false;
        GoGpsContact contact = (GoGpsContact) obj;

        return (this.getName().equals(contact.getName())
                && this.getNumber().equals(contact.getNumber())
                && this.getPosition().equals(contact.getPosition()));
    }
}
