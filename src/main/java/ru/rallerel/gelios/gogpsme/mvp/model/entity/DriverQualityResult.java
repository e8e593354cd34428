/*
 * Gson-mapped driving-quality result that can also be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor share one fixed field order (acc, crit,
 * speed, qualityAll, count, countOnDistance, qualityDrivers, nightPercent, citySpeedPercent), with
 * a presence byte before each value, so the two must always be edited together. The class declares
 * no no-arg constructor, so Gson creates it without running a constructor and fields missing from
 * the JSON stay null.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriverQualityResult implements Parcelable{
    @Expose
    @SerializedName("acc")
    private List<Object> acc;
    @Expose
    @SerializedName("crit")
    private List<Object> crit;
    @Expose
    @SerializedName("speed")
    private List<Object> speed;
    @Expose
    @SerializedName("qualityAll")
    private Integer qualityAll;
    @Expose
    @SerializedName("count")
    private Integer count;
    @Expose
    @SerializedName("countOnDistance")
    private Integer countOnDistance;
    @Expose
    @SerializedName("qualityDrivers")
    private Integer qualityDrivers;
    @Expose
    @SerializedName("nightPercent")
    private Integer nightPercent;
    /**
     * Filled from the JSON key citySpeed, not from citySpeedPercent.
     */
    @Expose
    @SerializedName("citySpeed")
    private Integer citySpeedPercent;

    public List<Object> getAcc() {
        return acc;
    }

    public void setAcc(List<Object> acc) {
        this.acc = acc;
    }

    public List<Object> getCrit() {
        return crit;
    }

    public void setCrit(List<Object> crit) {
        this.crit = crit;
    }

    public List<Object> getSpeed() {
        return speed;
    }

    public void setSpeed(List<Object> speed) {
        this.speed = speed;
    }

    public Integer getQualityAll() {
        return qualityAll;
    }

    public void setQualityAll(Integer qualityAll) {
        this.qualityAll = qualityAll;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCountOnDistance() {
        return countOnDistance;
    }

    public void setCountOnDistance(Integer countOnDistance) {
        this.countOnDistance = countOnDistance;
    }

    public Integer getQualityDrivers() {
        return qualityDrivers;
    }

    public void setQualityDrivers(Integer qualityDrivers) {
        this.qualityDrivers = qualityDrivers;
    }

    public Integer getNightPercent() {
        return nightPercent;
    }

    public void setNightPercent(Integer nightPercent) {
        this.nightPercent = nightPercent;
    }

    public Integer getCitySpeedPercent() {
        return citySpeedPercent;
    }

    public void setCitySpeedPercent(Integer citySpeedPercent) {
        this.citySpeedPercent = citySpeedPercent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each field is written as 0x00 when null, or as 0x01 followed by its value; for example,
     * qualityAll null and count 7 give 0x00, then 0x01 and the int 7, in that part of the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (acc == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(acc);
        }
        if (crit == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(crit);
        }
        if (speed == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(speed);
        }
        // The null test has to come first because writeInt unboxes the Integer, and unboxing null
        // throws NullPointerException.
        if (qualityAll == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(qualityAll);
        }
        if (count == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(count);
        }
        if (countOnDistance == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(countOnDistance);
        }
        if (qualityDrivers == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(qualityDrivers);
        }
        if (nightPercent == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(nightPercent);
        }
        if (citySpeedPercent == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(citySpeedPercent);
        }
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel, and newArray
     * serves typed array unparcelling.
     */
    public static final Parcelable.Creator<DriverQualityResult> CREATOR = new Creator<DriverQualityResult>() {


        public DriverQualityResult createFromParcel(Parcel in) {
            return new DriverQualityResult(in);
        }

        public DriverQualityResult[] newArray(int size) {
            return (new DriverQualityResult[size]);
        }

    };

    /**
     * Reads the presence bytes in exactly the write order; any byte other than 0x01 yields null,
     * and a change in order would misread every field after it.
     */
    protected DriverQualityResult(Parcel in) {
        if (in.readByte() == 0x01) {
            acc = new ArrayList<Object>();
            // readList appends into the list it is given, so a fresh empty list is created before
            // each read.
            in.readList(acc, Object.class.getClassLoader());
        } else {
            acc = null;
        }
        if (in.readByte() == 0x01) {
            crit = new ArrayList<Object>();
            in.readList(crit, Object.class.getClassLoader());
        } else {
            crit = null;
        }
        if (in.readByte() == 0x01) {
            speed = new ArrayList<Object>();
            in.readList(speed, Object.class.getClassLoader());
        } else {
            speed = null;
        }
        if (in.readByte() == 0x01) {
            qualityAll = in.readInt();
        } else {
            qualityAll = null;
        }
        if (in.readByte() == 0x01) {
            count = in.readInt();
        } else {
            count = null;
        }
        if (in.readByte() == 0x01) {
            countOnDistance = in.readInt();
        } else {
            countOnDistance = null;
        }
        if (in.readByte() == 0x01) {
            qualityDrivers = in.readInt();
        } else {
            qualityDrivers = null;
        }
        if (in.readByte() == 0x01) {
            nightPercent = in.readInt();
        } else {
            nightPercent = null;
        }
        if (in.readByte() == 0x01) {
            citySpeedPercent = in.readInt();
        } else {
            citySpeedPercent = null;
        }
    }


}
