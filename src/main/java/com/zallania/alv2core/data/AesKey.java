/*
 * Stores one AES key per device MAC address in the aes_key table, with check-out and creation
 * times kept as epoch milliseconds. A new key is built with the no-argument constructor and the
 * setters, then written by insert. A stored key is read back by findByMac and rewritten by update,
 * which matches rows on the MAC. KeyDbHelper creates the table and its mac index.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AesKey {
    private String mac;
    private byte[] key;
    private Date checkOut;
    private Date created;

    /**
     * Sets creation to the current time and check-out exactly one day later; for example, creation
     * at t ms gives check-out at t + 86400000 ms.
     */
    public AesKey() {
        super();
        this.created = new Date();
        this.checkOut = new Date(this.created.getTime() + TimeUnit.DAYS.toMillis(1));
    }

    public AesKey(Cursor c) {
        long id = c.getLong(c.getColumnIndex("_id"));
        this.mac = c.getString(c.getColumnIndex("mac"));
        this.key = c.getBlob(c.getColumnIndex("key"));
        this.checkOut = new Date(c.getLong(c.getColumnIndex("co")));
        this.created = new Date(c.getLong(c.getColumnIndex("created")));
    }

    /**
     * Returns the first row whose mac equals the argument, or null when none matches.
     */
    public static AesKey findByMac(SQLiteDatabase db, String mac) {
        AesKey result = null;
        Cursor c = db.query("aes_key", null, "mac=?", new String[]{mac}, null, null, null);
        if (c.moveToNext())
            result = new AesKey(c);
        c.close();
        return result;
    }

    public Date getCreated() {
        return created;
    }

    public void insert(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("mac", this.mac);
        cv.put("key", this.key);
        cv.put("co", this.checkOut.getTime());
        cv.put("created", this.created.getTime());

        db.insert("aes_key", null, cv);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setCheckOut(Date checkOut) {
        this.checkOut = checkOut;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Rewrites every row with this MAC, creation time included; if no row matches, nothing is
     * written, because update never inserts.
     */
    public void update(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("mac", this.mac);
        cv.put("key", this.key);
        cv.put("co", this.checkOut.getTime());
        cv.put("created", this.created.getTime());

        db.update("aes_key", cv, "mac=?", new String[]{this.mac});
    }

    public byte[] getKey() {
        return key;
    }

    public String getMac() {
        return mac;
    }
}
