/*
 * Holds the older alarm format: time as an "HH:mm" string, daysSet as a string of day digits and
 * an on/off flag, read by Gson under the keys time, ds and on and passed through Parcels.
 * GoGpsAlarm's converting constructor reads it, and convertDaySet turns a digit string into a day
 * bit mask.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class GoGpsAlarmOld extends RealmObject implements Parcelable {

    @SerializedName("time")
    String time;
    @SerializedName("ds")
    String daysSet;
    @SerializedName("on")
    boolean state;

    /**
     * Each digit d sets bit d-1, as in GoGpsAlarm.getDaysSetByte. Example: "135" gives 1|4|16 =
     * 21; "8" sets bit 7, which is 128 and becomes -128 after the byte cast; an empty string gives
     * 0.
     */
    public static byte convertDaySet(String daySet) {
        int mask = 0;
        for (char digit: daySet.toCharArray()) {
            int day = Character.getNumericValue(digit);
            // a '0' digit makes the whole set empty
            if (day == 0) return 0;
            mask |= 1 << day - 1;
        }
        return (byte)mask;
    }


    /**
     * Defaults to midnight, one-shot and off.
     */
    public GoGpsAlarmOld () {
        this.time = "00:00";
        this.daysSet = "8";
        this.state = false;
    }

    /**
     * Reads in the order writeToParcel writes: time, daysSet, state byte.
     */
    protected GoGpsAlarmOld(Parcel in) {
        this.time = "00:00";
        this.daysSet = "8";
        this.state = false;
        this.time = in.readString();
        this.daysSet = in.readString();
        this.state = in.readByte() != 0;
    }

    public String getTime() {
        return this.time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDaysSet() {
        return this.daysSet;
    }

    public void setDaysSet(String daysSet) {
        this.daysSet = daysSet;
    }

    /**
     * Returns the stored flag as it is, with no check on whether the time has passed.
     */
    public Boolean getState() {
        return this.state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }




    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.time);
        dest.writeString(this.daysSet);
        dest.writeByte((byte) (this.state ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoGpsAlarmOld> CREATOR = new Creator<GoGpsAlarmOld>() {
        @Override
        public GoGpsAlarmOld createFromParcel(Parcel in) {
            return new GoGpsAlarmOld(in);
        }

        @Override
        public GoGpsAlarmOld[] newArray(int size) {
            return new GoGpsAlarmOld[size];
        }
    };

    /**
     * Time and daysSet are compared by string content, so "07:30" and "7:30" differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GoGpsAlarmOld)) return false;
        GoGpsAlarmOld alarm2compare=(GoGpsAlarmOld) obj;
        return (this.getState()==alarm2compare.getState()
                && this.getDaysSet().equals(alarm2compare.getDaysSet())
                && this.getTime().equals(alarm2compare.getTime()));


    }
}
