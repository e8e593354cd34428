package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.ru_rallerel_gelios_gogpsme_mvp_model_entity_GoGpsContactRealmProxyInterface;

/**
 * Phone contact stored in Realm. position may be null, and the parcel form keeps that null.
 */
@SuppressWarnings("ALL")
public class GoGpsContact extends RealmObject implements Parcelable,
        ru_rallerel_gelios_gogpsme_mvp_model_entity_GoGpsContactRealmProxyInterface {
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
     * Reads name, then number, then a presence byte. The int follows only when that byte is
     * non-zero.
     */
    protected GoGpsContact(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$position(0);
        realmSet$name(in.readString());
        realmSet$number(in.readString());
        realmSet$position(in.readByte() == 0 ? null : in.readInt());
    }

    public GoGpsContact() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // A new contact defaults position to 0, not null.
        realmSet$position(0);
    }

    public GoGpsContact(String name, String number, Integer position) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$position(0);
        this.realmSet$name(name);
        this.realmSet$number(number);
        // A null argument replaces the default 0 with null.
        this.realmSet$position(position);
    }


    public String getName() {
        return realmGet$name();
    }

    public String getNumber() {
        return realmGet$number();
    }

    public Integer getPosition() {
        return realmGet$position();
    }

    /**
     * A presence byte is written before position, so null survives the round trip. The order must
     * match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$name());
        dest.writeString(realmGet$number());
        if (realmGet$position() == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(realmGet$position());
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
     * This contact's name, number and position must be non-null, or a NullPointerException is
     * thrown. Nulls in the other contact only give false.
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

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$number() {
        return number;
    }

    @Override
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$number(String number) {
        this.number = number;
    }

    @Override
    public void realmSet$position(Integer position) {
        this.position = position;
    }
}
