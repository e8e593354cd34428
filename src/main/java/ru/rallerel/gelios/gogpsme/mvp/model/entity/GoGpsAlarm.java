/*
 * Models a device alarm whose time field has two encodings, chosen by daysSet: with the one-shot
 * set "8" it is an epoch in seconds, otherwise seconds since midnight, with daysSet listing
 * weekday digits 1 to 7. getDaysSetByte and setDaysSetByte convert that string to and from a bit
 * mask, and getNearAlarm uses the mask to find the next firing time. recalc, getState and setState
 * handle one-shot alarms whose time has passed. Alarms come from Gson under the keys time, ds and
 * on, from a GoGpsAlarmOld, or from a Parcel.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.util.Calendar;

public class GoGpsAlarm extends RealmObject implements Parcelable {
    /**
     * Bits 0 to 6 stand for day digits 1 to 7, so 127 means all seven days; 128 is bit 7 and marks
     * a one-shot alarm.
     */
    public static final int ALARM_DAYS_SET_EVERYDAY = 127;
    public static final int ALARM_DAYS_SET_ONCE = 128;

    @SerializedName("time")
    long time;
    @SerializedName("ds")
    String daysSet;
    @SerializedName("on")
    boolean state;

    /**
     * Only one-shot alarms are moved: if the current time, seconds zeroed, is later than the
     * stored epoch, exactly one day is added. Example: an alarm stored for yesterday 07:00 becomes
     * today 07:00.
     */
    public void recalc() {
            if (this.daysSet.equals("8")) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.SECOND, 0);

                long curTime = cal.getTimeInMillis()/1000;
                if (curTime>this.time) {
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTimeInMillis(this.time*1000);
                    cal2.add(Calendar.DAY_OF_MONTH,1);
                    this.time = cal2.getTimeInMillis()/1000;
                }
            }

    }

    public GoGpsAlarm () {
        this.time = 0;
        this.daysSet = "8";
        this.state = false;
    }

    /**
     * Reads time, daysSet and the state byte in the order writeToParcel writes them.
     */
    protected GoGpsAlarm(Parcel in) {
        this.time = 0;
        this.daysSet = "8";
        this.state = false;
        this.time = in.readLong();
        this.daysSet = in.readString();
        this.state = in.readByte() != 0;
    }

    public GoGpsAlarm(GoGpsAlarmOld oldAlarm) {
        this.time = 0;
        this.daysSet = "8";
        this.state = false;
        this.state = oldAlarm.getState();
        this.daysSet = oldAlarm.getDaysSet();
        // The old time is an "HH:mm" string; anything that does not split into exactly two parts
        // goes to the else branch, and non-numeric parts make Integer.valueOf throw.
        String[] time = oldAlarm.getTime().split(":");
        if (time.length == 2) {
            int hrs = Integer.valueOf(time[0]);
            int min = Integer.valueOf(time[1]);
            // One-shot alarms are always imported switched off, with time turned into an epoch
            // value for the next HH:mm (today's, or tomorrow's once today's has passed).
            if (this.daysSet.equals("8")) {
                this.state = false;
                Calendar alarmTime = Calendar.getInstance();

                alarmTime.set(Calendar.HOUR_OF_DAY, hrs);
                alarmTime.set(Calendar.MINUTE, min);
                alarmTime.set(Calendar.SECOND,0);
                Calendar now = Calendar.getInstance();
                if (now.getTimeInMillis() > alarmTime.getTimeInMillis()) {
                    alarmTime.add(Calendar.DAY_OF_MONTH,1);
                }
                this.time = alarmTime.getTimeInMillis()/1000;
            } else {
                // Repeating alarms keep seconds since midnight: "07:30" gives 7*3600 + 30*60 =
                // 27000.
                this.time = hrs*3600+min*60;
            }
        } else {
            // Without a usable HH:mm, the time becomes the current moment in epoch seconds, with
            // seconds zeroed.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            this.time = cal.getTimeInMillis()/1000;
        }
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Formats HH:mm from either encoding: a one-shot epoch goes through local Calendar fields,
     * while seconds since midnight are divided. Example: 27000 gives 27000/3600 = 7 and 1800/60 =
     * 30, so "07:30".
     */
    public String getTimeText()
    {
        String res="";
        if (this.daysSet.equals("8")) {
            Calendar mycal = Calendar.getInstance();
            mycal.setTimeInMillis(this.time*1000);
            res=String.format("%02d:%02d",mycal.get(Calendar.HOUR_OF_DAY),mycal.get(Calendar.MINUTE));
        } else {
            int hrs = (int)this.time/3600;
            int min = (int)this.time%3600/60;
            res=String.format("%02d:%02d",hrs,min);
        }
        return res;
    }

    public String getDaysSet() {
        return this.daysSet;
    }

    public void setDaysSet(String daysSet) {
        this.daysSet = daysSet;
    }

    /**
     * A one-shot alarm whose time has been reached reads as off even when its stored flag is true;
     * the stored flag itself is left unchanged.
     */
    public Boolean getState() {
        if (this.daysSet.equals("8")) {
            long curTime = System.currentTimeMillis()/1000;
            if (curTime<this.time) {
              return this.state;
            } else {
                return false;
            }
        } else {
            return this.state;
        }
    }

    /**
     * recalc runs first, so switching a past one-shot alarm on moves it a day forward.
     */
    public void setState(Boolean state) {
        recalc();
        this.state = state;
    }

    /**
     * Only exactly 128 gives "8"; any other value appends the digits of its set bits 0 to 6 in
     * ascending order and ignores bit 7. Example: 21 (binary 0010101) gives "135", and 0 gives an
     * empty string.
     */
    public void setDaysSetByte(int daysByte) {
        if (daysByte== ALARM_DAYS_SET_ONCE) {
            this.daysSet = "8";
        } else {
            this.daysSet = "";
            for (int i = 1; i < 8; i++) {
                int mask = 1 << (i - 1);
                this.daysSet = this.daysSet+(((mask&daysByte)==0)?"":String.valueOf(i));
            }
        }

    }

    /**
     * Any '8' wins first, then any seven-character string counts as every day without its digits
     * being checked. Otherwise shift binds looser than minus, so each digit d sets bit d-1.
     * Example: "135" gives 1|4|16 = 21, and an empty string gives 0.
     */
    public int getDaysSetByte()
    {
        int res = 0;

        if (this.daysSet.contains("8")) {
            res=ALARM_DAYS_SET_ONCE;
        } else {
            if (this.daysSet.length()==7) {
                res = ALARM_DAYS_SET_EVERYDAY;
            } else {
                for (char digit: this.daysSet.toCharArray()) {
                    res |= 1 << Character.getNumericValue(digit) - 1;
                }
            }
        }

        return res;
    }

    /**
     * Returns the next firing time in epoch seconds relative to curTime: a one-shot alarm returns
     * its stored epoch unchanged, and an alarm with no days returns Long.MAX_VALUE.
     */
    public long getNearAlarm(Calendar curTime) {
        int daysByte = getDaysSetByte() ;

        if (daysByte == ALARM_DAYS_SET_ONCE) return  this.time;
        if ((daysByte&ALARM_DAYS_SET_EVERYDAY) == 0) return Long.MAX_VALUE;

        int hrs=(int)this.time/3600;
        int min=(int)this.time%3600/60;

        // Works on a clone so the caller's Calendar is left unchanged.
        Calendar mytime = (Calendar) curTime.clone();
        mytime.set(Calendar.SECOND , 0);
        mytime.set(Calendar.HOUR_OF_DAY , hrs);
        mytime.set(Calendar.MINUTE , min);

        // Example: curTime 08:00 and alarm 07:30 give today's 07:30 plus 86400 seconds, which is
        // tomorrow 07:30; an alarm in the current minute also moves to tomorrow.
        if(daysByte == ALARM_DAYS_SET_EVERYDAY) {
            if (mytime.getTimeInMillis() <= curTime.getTimeInMillis()) {
                return (mytime.getTimeInMillis()) / 1000 + 24 * 60 * 60;
            } else
                return mytime.getTimeInMillis() / 1000;
        }

        // rotate the day mask so that bit 0 is Sunday, matching DAY_OF_WEEK - 1
        int mask = daysByte>>6&1 | 0b1111111 & (daysByte << 1);
        // Example: daysSet "7" gives daysByte 64. The rotation turns that into mask 1, which is
        // Sunday, so digits 1 to 7 map to Monday through Sunday.
        int pos=mytime.get(Calendar.DAY_OF_WEEK)-1;
        // Finds the first selected weekday from today onward. It ends because the check above rules
        // out an empty mask.
        while((mask&1<<pos)==0) {
            pos++;
            if (pos<7) continue;
            pos=0;
        }
        // Setting DAY_OF_WEEK stays within the Calendar's current week, so after a wrap to an
        // earlier weekday, or on today with the time already gone, the candidate can lie before
        // curTime; the loop below handles that.
        mytime.set(Calendar.DAY_OF_WEEK,pos+1);
        // Each pass steps one day and then advances day by day to the next weekday in the mask,
        // until the candidate is at or after curTime.
        while (mytime.getTimeInMillis()<curTime.getTimeInMillis())
        {
            mytime.add(Calendar.DAY_OF_YEAR,1);
            pos=mytime.get(Calendar.DAY_OF_WEEK)-1;
            while((mask&1<<pos)==0) {
                pos++;
                if (pos>=7) pos=0;
                mytime.add(Calendar.DAY_OF_YEAR,1);
            }
        }
        return mytime.getTimeInMillis()/1000;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.time);
        dest.writeString(this.daysSet);
        dest.writeByte((byte) (this.state ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoGpsAlarm> CREATOR = new Creator<GoGpsAlarm>() {
        @Override
        public GoGpsAlarm createFromParcel(Parcel in) {
            return new GoGpsAlarm(in);
        }

        @Override
        public GoGpsAlarm[] newArray(int size) {
            return new GoGpsAlarm[size];
        }
    };

    /**
     * Compares the effective state from getState, so an expired one-shot alarm equals the same
     * alarm stored as off; daysSet and the raw time are compared as well.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GoGpsAlarm)) return false;
        GoGpsAlarm alarm2compare=(GoGpsAlarm) obj;
        return (this.getState()==alarm2compare.getState()
                && this.getDaysSet().equals(alarm2compare.getDaysSet())
                && this.getTime()==alarm2compare.getTime());
    }
}
