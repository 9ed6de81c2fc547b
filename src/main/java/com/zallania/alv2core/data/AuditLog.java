/*
 * Decodes one 8-byte audit record into a minute-precision timestamp, a battery level, dead and
 * error flags, a room type and a room number. It writes the result as a row of the audit_log table
 * that LogDbHelper creates. The first four bytes pack the date and time, and the last four pack
 * the room fields.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class AuditLog {
    private Date date;
    private int roomType;
    private byte battery;
    private int ngCount;
    private boolean deadStatus;
    private long room;
    private boolean error;

    public AuditLog(byte[] record_bytes) {
        // Any other length leaves every field at its default.
        if (record_bytes.length != 8)
            return;

        ByteBuffer bb = ByteBuffer.wrap(record_bytes);
        byte b1 = bb.get();
        byte b2 = bb.get();
        byte b3 = bb.get();
        byte b4 = bb.get();
        // Year is the top 7 bits of the first byte plus 2000. Month joins that byte's low bit with
        // the top 3 bits of the second; for example, low bit 1 and 0x40 give 8 | 2 = 10.
        int year = ((b1 & 0xff) >>> 1) + 2000;
        int month = ((b1 & 0x1) << 3 | (b2 & 0xff) >>> 5);
        int date = (b2 & 0x1f);
        int hour = ((b3 & 0xff) >>> 3);
        int min = ((b3 & 0x7) << 3 | (b4 & 0xff) >>> 5);

        Calendar record_dt = Calendar.getInstance();
        record_dt.set(year, month - 1, date, hour, min);
        this.date = record_dt.getTime();

        // The fourth byte also carries the battery and dead status bits.
        this.battery = (byte) ((b4 & 0x18) >>> 3);
        this.ngCount = 0;
        this.deadStatus = (b4 & 0x1) == 1;

        b1 = bb.get();
        b2 = bb.get();
        b3 = bb.get();
        b4 = bb.get();

        this.roomType = b1 & 0xff;
        // Room is a 20-bit value built from the whole sixth and seventh bytes and the top nibble
        // of the eighth; for example, 0x01, 0x02 and 0x30 give 4096 + 32 + 3 = 4131.
        this.room = (b2 & 0xff) << 12 | (b3 & 0xff) << 4 | (b4 & 0xff) >>> 4;
        this.error = (b4 & 0x1) == 1;
    }

    public byte getBattery() {
        return battery;
    }

    public void insert(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("date", this.date.getTime());
        cv.put("room_type", this.roomType);
        cv.put("battery", this.battery);
        cv.put("ng_count", this.ngCount);
        cv.put("dead_status", this.deadStatus ? 1 : 0);
        cv.put("room", this.room);
        cv.put("error", this.error ? 1 : 0);
        db.insert("audit_log", null, cv);
    }

    public Date getDate() {
        return date;
    }

    public long getRoom() {
        return room;
    }

    public int getRoomType() {
        return roomType;
    }
}
