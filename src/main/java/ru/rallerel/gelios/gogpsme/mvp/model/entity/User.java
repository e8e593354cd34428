/*
 * Stores a user's profile (id, contact fields, balance text, unit cost and a restriction flag) as
 * a Realm row keyed by id, and lets it pass between Android components as a Parcel. CREATOR
 * rebuilds an instance through the Parcel constructor. That constructor must read the fields in
 * exactly the order writeToParcel writes them.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject implements Parcelable {
    @PrimaryKey
    private Long id;
    private String name;
    private String phone;
    private String mail;
    private String balance;
    private float unitCost;
    /**
     * Starts as true, so a User built by either constructor is restricted until
     * setRestricted(false) is called; reading from a Parcel overwrites it.
     */
    private boolean restricted = true;

    /**
     * Realm needs this no-argument constructor to create managed instances.
     */
    public User() {
    }

    protected User(Parcel in) {
        id = in.readLong();
        name = in.readString();
        phone = in.readString();
        mail = in.readString();
        balance = in.readString();
        // Only a byte of 1 reads as true; any other value reads as false.
        restricted = in.readByte() == 1;
        unitCost = in.readFloat();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Leaves balance null, unitCost 0 and restricted at its default of true.
     */
    public User(Long id, String name, String phone, String mail) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.mail = mail;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    /**
     * The currency argument is the format pattern and balance is its only argument, so "%s $" with
     * balance "12.50" gives "12.50 $".
     */
    public String getBalance(String currency) {
        return String.format(currency, balance);
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public float getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(float unitCost) {
        this.unitCost = unitCost;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    public String toString() {
        // Returns the name, so the result is null when no name was set.
        return getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the same seven values, in the same order, that the Parcel constructor reads back.
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(phone);
        parcel.writeString(mail);
        parcel.writeString(balance);
        parcel.writeByte((byte) (restricted ? 1 : 0));
        parcel.writeFloat(unitCost);
    }
}
