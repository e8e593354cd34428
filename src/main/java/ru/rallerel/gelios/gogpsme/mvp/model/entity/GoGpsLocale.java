/*
 * Holds the server's language ("lng") and time zone ("timeZone") strings as a record that Realm
 * stores, Gson maps and Android can parcel. Both start as "eng" and "+0" until JSON, a setter or a
 * parcel replaces them. The parcel form is the two strings with lang first, and the reading
 * constructor must take them in that same order.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class GoGpsLocale extends RealmObject implements Parcelable
{
    public static final Creator<GoGpsLocale> CREATOR = new Creator<GoGpsLocale>() {
        @Override
        public GoGpsLocale createFromParcel(Parcel source) {
            return new GoGpsLocale(source);
        }

        @Override
        public GoGpsLocale[] newArray(int size) {
            return new GoGpsLocale[size];
        }
    };

    //поле хранения языка, получаемого сервера
    @SerializedName("lng")
    String lang;

    //поле хранения тайм зона, получаемого сервера
    @SerializedName("timeZone")
    String timezone;

    public GoGpsLocale(){
        this.lang = "eng";
        this.timezone = "+0";
    }

    /**
     * The defaults are overwritten at once by the two readString calls, so a parcel written from a
     * null field yields null here, not "eng" or "+0".
     */
    protected GoGpsLocale(Parcel in) {
        this.lang = "eng";
        this.timezone = "+0";
        this.lang = in.readString();
        this.timezone = in.readString();
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.lang);
        dest.writeString(this.timezone);
    }

    /**
     * Two locales are equal only when both their lang and timezone strings match; null or any
     * object that is not a GoGpsLocale gives false.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof GoGpsLocale)) {
            return false;
        }

        GoGpsLocale other = (GoGpsLocale) o;
        return this.getLang().equals(other.getLang()) &&
                this.getTimezone().equals(other.getTimezone());
    }
}
