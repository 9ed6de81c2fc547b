/*
 * Keeps the last device status (error code, room type, sp number, battery, a timestamp and a room)
 * in one shared instance backed by the private preferences file ng.dat. getInstance creates the
 * instance and loads the saved values on its first call. parseStatus overwrites the fields from a
 * 16-byte status buffer, and save writes them back, so parsing alone persists nothing.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class StatusStore {
    private static StatusStore instance;

    public int getBattery() {
        return battery;
    }

    private int battery;
    private Date date;

    public int getError() {

        return error;
    }

    private int error;

    public long getRoom() {
        return room;
    }

    public int getSpNo() {
        return spNo;
    }

    public int getRoomType() {
        return roomType;
    }

    private int roomType;
    private int spNo;

    private long room;

    private StatusStore() {
    }

    public Date getDate() {
        return date;
    }

    public static StatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new StatusStore();
            instance.load(context);
        }
        return instance;
    }

    /**
     * When nothing is saved, error, room type and sp number default to 0, battery to 1, the date
     * to epoch 0 and room to -1.
     */
    public void load(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ng.dat", Context.MODE_PRIVATE);
        error = pref.getInt("ng.error", 0);
        roomType = pref.getInt("ng.room_type", 0);
        spNo = pref.getInt("ng.sp_no", 0);
        battery = pref.getInt("ng.battery", 1);
        date = new Date(pref.getLong("ng.date", 0));
        room = pref.getLong("ng.room", -1);
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ng.dat", Context.MODE_PRIVATE).edit();
        editor.putInt("ng.error", error);
        editor.putInt("ng.room_type", roomType);
        editor.putInt("ng.sp_no", spNo);
        editor.putInt("ng.battery", battery);
        editor.putLong("ng.date", date.getTime());
        editor.putLong("ng.room", room);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public void parseStatus(byte[] read_raw) {
        // Other lengths leave every field unchanged. Bytes 0 to 3 are read as unsigned values,
        // bytes 4 to 7 pack the date in the same bit layout AuditLog uses, bytes 8 to 11 are the
        // room, and the last four bytes are not read.
        if (read_raw.length != 16)
            return;

        ByteBuffer bb = ByteBuffer.wrap(read_raw);
        this.error = bb.get() & 0xff;
        this.roomType = bb.get() & 0xff;
        this.spNo = bb.get() & 0xff;
        this.battery = bb.get() & 0xff;

        byte b1 = bb.get();
        byte b2 = bb.get();
        byte b3 = bb.get();
        byte b4 = bb.get();
        int year = ((b1 & 0xff) >>> 1) + 2000;
        int month = ((b1 & 0x1) << 3 | (b2 & 0xff) >>> 5);
        int date = (b2 & 0x1f);
        int hour = ((b3 & 0xff) >>> 3);
        int min = ((b3 & 0x7) << 3 | (b4 & 0xff) >>> 5);

        Calendar record_dt = Calendar.getInstance();
        record_dt.set(year, month - 1, date, hour, min);
        this.date = record_dt.getTime();

        b1 = bb.get();
        b2 = bb.get();
        b3 = bb.get();
        b4 = bb.get();
        // Room is a big-endian 32-bit value; for example, 00 00 01 02 gives 258. The expression is
        // an int, so a set top bit yields a negative room.
        this.room = (b1 & 0xff) << 24 | (b2 & 0xff) << 16 | (b3 & 0xff) << 8 | (b4 & 0xff);
    }
}
