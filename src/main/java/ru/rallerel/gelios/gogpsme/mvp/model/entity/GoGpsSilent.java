/*
 * Holds an interval with start and end time strings and an on/off flag, as a record that Realm
 * stores, Gson maps and Android can parcel. It defaults to "00:00", "00:00" and off. GoGpsParams
 * keeps a list of these and uses these defaults to pad that list to three.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class GoGpsSilent extends RealmObject implements Parcelable
{
    public static final Creator<GoGpsSilent> CREATOR = new Creator<GoGpsSilent>() {
        @Override
        public GoGpsSilent createFromParcel(Parcel source) {
            return new GoGpsSilent(source);
        }

        @Override
        public GoGpsSilent[] newArray(int size) {
            return new GoGpsSilent[size];
        }
    };
    //поле начального времени для "активных интервалов"
    @SerializedName("startTime")
    String startTime;
    //поле времени окончания действия "активных интервалов"
    @SerializedName("endTime")
    String endTime;
    //поле состояния кнопки "активных интервалов"
    @SerializedName("on")
    boolean state;

    public GoGpsSilent()
    {
        this.startTime = "00:00";
        this.endTime = "00:00";
        this.state = false;
    }

    /**
     * The defaults are replaced by the parcel's start string, end string and state byte, read in
     * writeToParcel order.
     */
    protected GoGpsSilent(Parcel in) {
        this.startTime = "00:00";
        this.endTime = "00:00";
        this.state = false;
        this.startTime = in.readString();
        this.endTime = in.readString();
        // Any nonzero byte reads as on, and writeToParcel only ever writes 1 or 0.
        this.state = in.readByte() != 0;
    }

    public String getStartTime(){
        return this.startTime;
    }
    public void setStartTime(String startTime){
        this.startTime = startTime;
    }
    public String getEndTime(){
        return this.endTime;
    }
    public void setEndTime(String endTime){
        this.endTime = endTime;
    }
    public boolean getState(){
        return this.state;
    }
    /**
     * Takes a boxed Boolean, which is unboxed into the primitive field.
     */
    public void setState(Boolean state){this.state = state;}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeByte(this.state ? (byte) 1 : (byte) 0);
    }

    /**
     * Two intervals are equal only when state, end time and start time all match, with the boolean
     * compared first. Null or any object that is not a GoGpsSilent gives false.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof GoGpsSilent)) {
            return false;
        }

        GoGpsSilent other = (GoGpsSilent) o;
        return this.getState() == other.getState() &&
                this.getEndTime().equals(other.getEndTime()) &&
                this.getStartTime().equals(other.getStartTime());
    }
}
