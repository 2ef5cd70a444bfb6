package com.dortarix.staging.data;

import android.database.Cursor;
import android.os.Parcel;

/**
 * One row of the device's power on/off schedule provider, in the form the schedule's alert
 * broadcast carries it (a marshalled Parcel).
 */
public class Alarm {
    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public int daysOfWeek;
    public long time;

    public Alarm(Cursor c) {
        id = getInt(c, "_id");
        enabled = getInt(c, "enabled") == 1;
        hour = getInt(c, "hour");
        minutes = getInt(c, "minutes");
        daysOfWeek = getInt(c, "daysofweek");
        int index = c.getColumnIndex("alarmtime");
        time = index < 0 ? 0 : c.getLong(index);
    }

    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? 0 : c.getInt(index);
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek);
        p.writeLong(time);
    }
}
