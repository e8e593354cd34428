package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.ru_rallerel_gelios_gogpsme_mvp_model_entity_GoGpsAlarmOldRealmProxyInterface;

/**
 * Legacy alarm format. time is an "HH:mm" string, and daysSet uses the same digit codes as
 * GoGpsAlarm. GoGpsAlarm(GoGpsAlarmOld) converts it.
 */
@SuppressWarnings("ALL")
public class GoGpsAlarmOld extends RealmObject implements Parcelable,
        ru_rallerel_gelios_gogpsme_mvp_model_entity_GoGpsAlarmOldRealmProxyInterface {

    @SerializedName("time")
    String time;
    @SerializedName("ds")
    String daysSet;
    @SerializedName("on")
    boolean state;

    /**
     * Turns day digits into a bitmask, with digit d setting bit d-1. Example: "135" gives 0b10101
     * = 21. An empty string gives 0. "8" sets bit 7, and the byte cast makes that -128.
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


    public GoGpsAlarmOld () {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$time("00:00");
        realmSet$daysSet("8");
        realmSet$state(false);
    }

    /**
     * Reads time, daysSet and the state byte in the same order writeToParcel writes them. Any
     * non-zero byte counts as true.
     */
    protected GoGpsAlarmOld(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$time("00:00");
        realmSet$daysSet("8");
        realmSet$state(false);
        realmSet$time(in.readString());
        realmSet$daysSet(in.readString());
        realmSet$state(in.readByte() != 0);
    }

    public String getTime() {
        return this.realmGet$time();
    }

    public void setTime(String time) {
        this.realmSet$time(time);
    }

    public String getDaysSet() {
        return this.realmGet$daysSet();
    }

    public void setDaysSet(String daysSet) {
        this.realmSet$daysSet(daysSet);
    }

    public Boolean getState() {
        return this.realmGet$state();
    }

    public void setState(Boolean state) {
        this.realmSet$state(state);
    }




    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$time());
        dest.writeString(realmGet$daysSet());
        dest.writeByte((byte) (realmGet$state() ? 1 : 0));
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
     * All three fields must match. This alarm's time and daysSet must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GoGpsAlarmOld)) return false;
        GoGpsAlarmOld alarm2compare=(GoGpsAlarmOld) obj;
        return (this.getState()==alarm2compare.getState()
                && this.getDaysSet().equals(alarm2compare.getDaysSet())
                && this.getTime().equals(alarm2compare.getTime()));


    }

    @Override
    public String realmGet$daysSet() {
        return daysSet;
    }

    @Override
    public boolean realmGet$state() {
        return state;
    }

    @Override
    public String realmGet$time() {
        return time;
    }

    @Override
    public void realmSet$daysSet(String daysSet) {
        this.daysSet = daysSet;
    }

    @Override
    public void realmSet$state(boolean state) {
        this.state = state;
    }

    @Override
    public void realmSet$time(String time) {
        this.time = time;
    }
}
