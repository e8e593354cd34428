package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Tracked device (GoGPS watch or tracker) stored in Realm under its id. The last message, the
 * sensors info and the device settings belong to the unit, and cleanUp removes them. Photo, new
 * message counter, last chat time (Unix seconds) and selection are local-only state.
 */
public class Unit extends RealmObject implements Parcelable, ExpListChildInterface, CascadeCleanUp {
    public static final Creator<Unit> CREATOR = new Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel source) {
            return new Unit(source);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };

    @PrimaryKey
    private long id;

    private String name;

    /**
     * Device id (IMEI) that every device command carries.
     */
    private String hvId;

    private String icon;

    private boolean isFree;

    /**
     * true for a tracker, false for a GoGPS watch.
     */
    private boolean tracker;

    private boolean sos;

    /**
     * A stub carries only its id; it stands for a group member not loaded yet or a deleted unit.
     */
    private boolean isStub;

    private boolean isSelected = true;

    /**
     * true when the last message has a position other than 0,0.
     */
    private boolean isLocationValid;

    private Message lastMessage;

    private RealmList<SensorInfo> sensorsInfo;

    private GoGpsParams goGpsParam;

    private Integer battery;

    private Long stepsCounter;

    private String driverName;

    private String driverPhone;

    /**
     * Local file path of the unit photo.
     */
    private String photo;

    private int newMsgCounter;

    private long lastChatTimestamp;

    /**
     * Time of the load that brought this data, in milliseconds.
     */
    private long loadTimeStamp;

    public Unit() {
    }

    /**
     * Placeholder unit that carries only an id.
     */
    public Unit(long id) {
        this.id = id;
        this.isStub = true;
    }

    public Unit(long id, String name, String hvId, String icon, boolean isFree, boolean tracker,
                Message lastMessage, RealmList<SensorInfo> sensorsInfo, GoGpsParams goGpsParam) {
        this.id = id;
        this.name = name;
        this.hvId = hvId;
        this.icon = icon;
        this.isFree = isFree;
        this.tracker = tracker;
        this.lastMessage = lastMessage;
        this.sensorsInfo = sensorsInfo;
        this.goGpsParam = goGpsParam;
        this.isLocationValid = lastMessage != null && lastMessage.getPosition() != null
                && lastMessage.getPosition().getLat() != null && lastMessage.getPosition().getLon() != null
                && (lastMessage.getPosition().getLat() != 0 || lastMessage.getPosition().getLon() != 0);
    }

    protected Unit(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.hvId = in.readString();
        this.photo = in.readString();
        this.isFree = in.readByte() == 1;
        this.tracker = in.readByte() == 1;
        this.isStub = in.readByte() == 1;
        this.stepsCounter = (Long) in.readValue(Long.class.getClassLoader());
        this.goGpsParam = in.readParcelable(GoGpsParams.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.hvId);
        dest.writeString(this.photo);
        dest.writeByte((byte) (this.isFree ? 1 : 0));
        dest.writeByte((byte) (this.tracker ? 1 : 0));
        dest.writeByte((byte) (this.isStub ? 1 : 0));
        dest.writeValue(this.stepsCounter);
        dest.writeParcelable(this.goGpsParam, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Deletes the owned last message (with its position), sensors info and device settings. Call it
     * inside a write transaction, before the unit is deleted or overwritten.
     */
    @Override
    public void cleanUp() {
        if (lastMessage != null) {
            if (lastMessage.getPosition() != null) lastMessage.getPosition().deleteFromRealm();
            lastMessage.deleteFromRealm();
        }
        if (sensorsInfo != null) sensorsInfo.deleteAllFromRealm();
        if (goGpsParam != null) {
            goGpsParam.cleanUp();
            goGpsParam.deleteFromRealm();
        }
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHvId() {
        return hvId;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public boolean isFree() {
        return isFree;
    }

    public boolean getTracker() {
        return tracker;
    }

    public boolean getSOS() {
        return sos;
    }

    public boolean isStub() {
        return isStub;
    }

    public void setIsStub(boolean isStub) {
        this.isStub = isStub;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public RealmList<SensorInfo> getSensorsInfo() {
        return sensorsInfo;
    }

    public GoGpsParams getGoGpsParam() {
        return goGpsParam;
    }

    public Integer getBattery() {
        return battery;
    }

    public void setBattery(Integer battery) {
        this.battery = battery;
    }

    public Long getStepsCounter() {
        return stepsCounter;
    }

    public void setStepsCounter(Long stepsCounter) {
        this.stepsCounter = stepsCounter;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getNewMsgCounter() {
        return newMsgCounter;
    }

    public void setNewMsgCounter(int newMsgCounter) {
        this.newMsgCounter = newMsgCounter;
    }

    public long getLastChatTimestamp() {
        return lastChatTimestamp;
    }

    public void setLastChatTimestamp(long lastChatTimestamp) {
        this.lastChatTimestamp = lastChatTimestamp;
    }

    public long getLoadTimeStamp() {
        return loadTimeStamp;
    }

    public void setLoadTimeStamp(long loadTimeStamp) {
        this.loadTimeStamp = loadTimeStamp;
    }

    @Override
    public String toString() {
        return name;
    }
}
