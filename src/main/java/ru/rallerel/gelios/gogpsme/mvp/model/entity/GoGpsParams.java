/*
 * Bundles the device settings received from the server (alarms, contacts, silent intervals, likes,
 * locale, pedometer, power saving, photo hash and step offset) for storage in Realm, Gson mapping
 * and Android parceling. fromJson is the entry point for server data: after Gson fills the fields,
 * it moves alarms over from the older key and pads the alarm and silent lists to at least three
 * entries. cleanUp deletes the child Realm objects this object owns. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public class GoGpsParams extends RealmObject implements Parcelable, CascadeCleanUp
{
    public static final Creator<GoGpsParams> CREATOR = new Creator<GoGpsParams>() {
        @Override
        public GoGpsParams createFromParcel(Parcel source) {
            return new GoGpsParams(source);
        }

        @Override
        public GoGpsParams[] newArray(int size) {
            return new GoGpsParams[size];
        }
    };
    //поле хранения списка будильников, получаемых с сервера
    public static final String OLD_ALARM_JSON_KEY = "alrm_clocks";
    @SerializedName(OLD_ALARM_JSON_KEY)
    private RealmList<GoGpsAlarmOld> alarmsOld;
    //поле хранения списка будильников
    public static final String ALARM_JSON_KEY = "alarm_clocks";
    /**
     * This is the current key; when it brings no alarms, fromJson falls back to the list stored
     * under OLD_ALARM_JSON_KEY.
     */
    @SerializedName(ALARM_JSON_KEY)
    private RealmList<GoGpsAlarm> alarms;
    //поле хранения списка контактов, получаемых с сервера
    public static final String CONTACT_JSON_KEY = "contacts";
    @SerializedName(CONTACT_JSON_KEY)
    private RealmList<GoGpsContact> contacts;
    //поле хранения режимов "активных интервалов", получаемых с сервера
    public static final String SILENT_JSON_KEY = "not_disturb";
    @SerializedName(SILENT_JSON_KEY)
    private RealmList<GoGpsSilent> silent;
    //поле хранения количества лайков пользователя, получаемого с сервера
    public static final String LIKE_JSON_KEY = "like";
    @SerializedName(LIKE_JSON_KEY)
    private int likesCount;
    //поле для хранения локализации сервера
    public static final String LOCALE_JSON_KEY = "unit_date_time";
    @SerializedName(LOCALE_JSON_KEY)
    private GoGpsLocale localeSettings;
    //поле, хранящее состояние тумблера шагомера
    public static final String PEDOMETER_JSON_KEY = "pedomtr";
    @SerializedName(PEDOMETER_JSON_KEY)
    private int pedometer;
    //поле хранения включения экономного режима
    public static final String POWER_MODE_JSON_KEY = "power_save";
    @SerializedName(POWER_MODE_JSON_KEY)
    private int pwrSaving;
    //поле хранения хэша фото пользователя
    public static final String PHOTO_MD5_KEY = "u_photo_md5";
    @SerializedName(PHOTO_MD5_KEY)
    private String photoMd5;
    //смещение счётчика шагов шагомера
    public static final String PEDOMETER_STEPS_JSON_KEY = "step_sub";
    @SerializedName(PEDOMETER_STEPS_JSON_KEY)
    private long pedometerStepsOffset;

    /**
     * Gson uses this no-arg constructor, so a JSON document that lacks a key leaves these empty
     * lists and the default locale in place rather than null.
     */
    public GoGpsParams()
    {
        this.alarms = new RealmList<>();
        this.alarmsOld = new RealmList<>();
        this.contacts = new RealmList<>();
        this.silent = new RealmList<>();
        this.likesCount = 0;
        this.localeSettings = new GoGpsLocale();
        this.pedometer = 0;
        this.pwrSaving = 0;
        this.pedometerStepsOffset = 0;
    }

    /**
     * Reads alarms, contacts, silent, locale, likes, step offset and pedometer in exactly
     * writeToParcel's order; alarmsOld, pwrSaving and photoMd5 are not in the parcel and keep
     * their constructor values.
     */
    protected GoGpsParams(Parcel in)
    {
        this.alarms = new RealmList<>();
        this.alarmsOld = new RealmList<>();
        this.contacts = new RealmList<>();
        this.silent = new RealmList<>();
        this.likesCount = 0;
        this.localeSettings = new GoGpsLocale();
        this.pedometer = 0;
        this.pwrSaving = 0;
        this.pedometerStepsOffset = 0;
        // A flag byte of 1 means a size and that many items follow; 0 means the list was null or
        // empty when written, so the empty list set above is kept.
        if (in.readByte() == 1) {
            int size = in.readInt();
            this.alarms = new RealmList<>();
            for (int i = 0; i < size; i++) {
                this.alarms.add(in.<GoGpsAlarm>readParcelable(GoGpsAlarm.class.getClassLoader()));
            }
        }
        if (in.readByte() == 1) {
            int size = in.readInt();
            this.contacts = new RealmList<>();
            for (int i = 0; i < size; i++) {
                this.contacts.add(in.<GoGpsContact>readParcelable(GoGpsContact.class.getClassLoader()));
            }
        }
        if (in.readByte() == 1) {
            int size = in.readInt();
            this.silent = new RealmList<>();
            for (int i = 0; i < size; i++) {
                this.silent.add(in.<GoGpsSilent>readParcelable(GoGpsSilent.class.getClassLoader()));
            }
        }

        // A flag of 0 restores null here, replacing the default locale assigned above.
        this.localeSettings = in.readByte() == 0 ? null : in.<GoGpsLocale>readParcelable(GoGpsLocale.class.getClassLoader());
        this.likesCount = in.readInt();
        this.pedometerStepsOffset = in.readLong();
        this.pedometer = in.readInt();
    }

    /**
     * Deletes the child alarms, old alarms, contacts, silent intervals and locale from Realm, but
     * not this object itself. Like any Realm deletion it needs a managed object inside a write
     * transaction, and it skips null fields.
     */
    @Override
    public void cleanUp() {
        if (this.alarms != null){
            this.alarms.deleteAllFromRealm();
        }
        if (this.alarmsOld != null){
            this.alarmsOld.deleteAllFromRealm();
        }
        if (this.contacts != null) {
            this.contacts.deleteAllFromRealm();
        }
        if (this.silent != null) {
            this.silent.deleteAllFromRealm();
        }
        if (this.localeSettings != null) {
            this.localeSettings.deleteFromRealm();
        }
    }

    public RealmList<GoGpsAlarm> getAlarms() {
        return alarms;
    }
    public RealmList<GoGpsContact> getContacts() {
        return contacts;
    }
    public RealmList<GoGpsSilent> getSilent() {
        return silent;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public GoGpsLocale getLocaleSettings() {
        return localeSettings;
    }

    public void setLocaleSettings(GoGpsLocale localeSettings) {
        this.localeSettings = localeSettings;
    }

    public int getPedometer() {
        return pedometer;
    }

    public void setPedometer(int pedometer) {
        this.pedometer = pedometer;
    }

    public int getPwrSaving() {
        return pwrSaving;
    }

    public void setPwrSaving(int pwrSaving) {
        this.pwrSaving = pwrSaving;
    }

    public String getPhotoMd5() {
        return photoMd5;
    }

    public long getPedometerStepsOffset() {
        return pedometerStepsOffset;
    }

    public void setPedometerStepsOffset(long pedometerStepsOffset) {
        this.pedometerStepsOffset = pedometerStepsOffset;
    }

    /**
     * Parses server JSON and then normalises the lists. With "alarm_clocks" empty and five entries
     * under "alrm_clocks", the first three are converted; with one old entry, that one is
     * converted and two default alarms are added.
     */
    public static GoGpsParams fromJson(String json){

        GoGpsParams params = new Gson().fromJson(json, GoGpsParams.class);
        // The move from the old list runs only when the new list is empty and the old one is not,
        // and it copies at most three entries.
        if((params.getAlarms().size() == 0) && (params.alarmsOld.size() != 0))
        {
            for(int i=0; (i<params.alarmsOld.size() && i<3); ++i)
            {
                params.getAlarms().add(new GoGpsAlarm(params.alarmsOld.get(i)));
            }
        }
        // Pads the list to at least three alarms; a list that already holds more is left as it is,
        // not trimmed.
        while(params.getAlarms().size() < 3)
        {
            params.getAlarms().add(new GoGpsAlarm());
        }

        // Silent intervals get the same padding, so a response with none yields three default
        // intervals running 00:00 to 00:00 and switched off.
        while(params.getSilent().size() < 3)
        {
            params.getSilent().add(new GoGpsSilent());
        }
        return params;
    }

    /**
     * Uses the same SerializedName keys that fromJson reads, but applies none of its migration or
     * padding.
     */
    public static String toJson(GoGpsParams params){
        return new Gson().toJson(params);
    }

    public static String localeToJson(GoGpsLocale locale){
        return new Gson().toJson(locale);
    }

    /**
     * The List is raw, so Gson serialises each element by its runtime class.
     */
    public static String listToJson(List list){
        return new Gson().toJson(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes alarms, contacts and silent each as a flag byte, followed by a size and the items
     * only when the list is non-empty. Then come the locale flag and parcelable, likesCount,
     * pedometerStepsOffset and pedometer. The constructor reads this sequence back, so the two
     * must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) ((this.getAlarms() != null && this.getAlarms().size() > 0) ? 1 : 0));
        if (this.getAlarms() != null && this.getAlarms().size() > 0) {
            dest.writeInt(this.getAlarms().size());
            for (GoGpsAlarm o : this.getAlarms()) {
                dest.writeParcelable(o, flags);
            }
        }
        dest.writeByte((byte) ((this.getContacts() != null && this.getContacts().size() > 0) ? 1 : 0));
        if (this.getContacts() != null && this.getContacts().size() > 0) {
            dest.writeInt(this.getContacts().size());
            for (GoGpsContact o : this.getContacts()) {
                dest.writeParcelable(o, flags);
            }
        }
        dest.writeByte((byte) ((this.getSilent() != null && this.getSilent().size() > 0) ? 1 : 0));
        if (this.getSilent() != null && this.getSilent().size() > 0) {
            dest.writeInt(this.getSilent().size());
            for (GoGpsSilent o : this.getSilent()) {
                dest.writeParcelable(o, flags);
            }
        }
        // The flag lets a null locale travel as null, because the reader checks it before calling
        // readParcelable.
        if (this.localeSettings == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeParcelable(this.localeSettings, flags);
        }
        dest.writeInt(this.likesCount);
        dest.writeLong(this.pedometerStepsOffset);
        dest.writeInt(this.pedometer);
    }
}
