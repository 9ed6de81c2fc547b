/*
 * Models one stored room key: four card data blocks, a 48-byte pos block, a room, up to five stay
 * rooms, check-in and check-out times, a time zone and a name, kept as rows of alv2_key. The byte
 * blocks are encrypted at rest with the key from EncryptionKey. insert encrypts the object's own
 * fields in place before writing, loadAll decrypts each record after reading, and loadAllRaw
 * leaves records as stored. When room is 0, a room number and suffix are parsed from the text in
 * pos, which yields values only once pos is plaintext.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.CryptMode;
import com.zallania.alv2core.ble.ByteUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KeyRecord {
    protected byte[] basic;
    /**
     * suffix and roomNumber are set only by parsing pos when room is 0; otherwise they stay 0.
     */
    protected int suffix;
    protected long roomNumber;
    protected byte[] ext1;
    protected byte[] ext2;
    protected byte[] free;
    protected byte[] pos;
    protected long room;
    protected Date checkIn;
    protected Date checkOut;
    protected int timeZone;
    protected String keyName;
    /**
     * Database row id, set when the record is loaded or by insert, which leaves -1 if that insert
     * fails.
     */
    protected long rowId;
    /**
     * Stay rooms: from the database only non-zero slots are kept, while from a device buffer all
     * five slots are kept, zeros included.
     */
    protected List<Long> roomIds;

    /**
     * Reads every column of the current cursor row as stored, so the byte blocks stay encrypted
     * unless the caller decrypts them; times become Dates from epoch milliseconds.
     */
    public KeyRecord(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.basic = cursor.getBlob(cursor.getColumnIndex("basic"));
        this.ext1 = cursor.getBlob(cursor.getColumnIndex("ext1"));
        this.ext2 = cursor.getBlob(cursor.getColumnIndex("ext2"));
        this.free = cursor.getBlob(cursor.getColumnIndex("free"));
        this.pos = cursor.getBlob(cursor.getColumnIndex("pos"));
        this.room = cursor.getLong(cursor.getColumnIndex("room"));
        this.checkIn = new Date(cursor.getLong(cursor.getColumnIndex("ci")));
        this.checkOut = new Date(cursor.getLong(cursor.getColumnIndex("co")));
        this.timeZone = cursor.getInt(cursor.getColumnIndex("tz"));
        this.keyName = cursor.getString(cursor.getColumnIndex("key_name"));
        this.roomIds = new ArrayList<>();
        long c;
        // A stored 0 marks an empty slot and is skipped, so the list holds 0 to 5 rooms.
        if ((c = cursor.getLong(cursor.getColumnIndex("room2_1"))) != 0) {
            this.roomIds.add(c);
        }
        if ((c = cursor.getLong(cursor.getColumnIndex("room2_2"))) != 0) {
            this.roomIds.add(c);
        }
        if ((c = cursor.getLong(cursor.getColumnIndex("room2_3"))) != 0) {
            this.roomIds.add(c);
        }
        if ((c = cursor.getLong(cursor.getColumnIndex("room2_4"))) != 0) {
            this.roomIds.add(c);
        }
        if ((c = cursor.getLong(cursor.getColumnIndex("room2_5"))) != 0) {
            this.roomIds.add(c);
        }

        // pos bytes 1 to 6 hold a decimal room number and bytes 7 to 9 a suffix, both trimmed; for
        // example, "001234" and " 05" give 1234 and 5. Here pos is still as stored, so loadAll
        // repeats the parse after decrypting. Any parse failure, or a short or null pos, leaves
        // both values at 0.
        if (this.room == 0) {
            try {
                this.roomNumber = Long.parseLong(new String(this.pos, 1, 6).trim(), 10);
                this.suffix = Integer.parseInt(new String(this.pos, 7, 3).trim(), 10);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds an unsaved record with zero-filled 96-byte free and 48-byte pos blocks, so insert's
     * size checks pass when the given blocks fit. Room and times stay unset, and insert stores
     * missing times as 0.
     */
    public KeyRecord(byte[] basic, byte[] ext1, byte[] ext2) {
        this.basic = basic;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.free = new byte[96];
        this.pos = new byte[48];
        this.roomIds = new ArrayList<>();
    }

    /**
     * read_key must be exactly 220 bytes, split in order into basic 28, ext1 48, ext2 48 and free
     * 96. read_pos must be exactly 120 bytes: pos 48, room 4, five rooms of 4, check-in 8,
     * check-out 8, time zone 2 and a 30-byte name. Numbers are read big-endian, the ByteBuffer
     * default. A buffer of any other length leaves its fields null, and insert then rejects the
     * record.
     */
    public KeyRecord(byte[] read_key, byte[] read_pos) {
        if (read_key != null && read_key.length == 220) {
            ByteBuffer bb_key = ByteBuffer.wrap(read_key);
            this.basic = new byte[28];
            bb_key.get(this.basic);
            this.ext1 = new byte[48];
            bb_key.get(this.ext1);
            this.ext2 = new byte[48];
            bb_key.get(this.ext2);
            this.free = new byte[96];
            bb_key.get(this.free);
        }

        if (read_pos != null && read_pos.length == 120) {
            ByteBuffer bb_pos = ByteBuffer.wrap(read_pos);
            this.pos = new byte[48];
            bb_pos.get(this.pos);
            this.room = bb_pos.getInt();
            this.roomIds = new ArrayList<>();
            this.roomIds.add((long) bb_pos.getInt());
            this.roomIds.add((long) bb_pos.getInt());
            this.roomIds.add((long) bb_pos.getInt());
            this.roomIds.add((long) bb_pos.getInt());
            this.roomIds.add((long) bb_pos.getInt());
            this.checkIn = new Date(bb_pos.getLong());
            this.checkOut = new Date(bb_pos.getLong());
            this.timeZone = bb_pos.getShort();
            byte[] keyName = new byte[30];
            bb_pos.get(keyName);
            this.keyName = ByteUtils.toCString(keyName);

            if (this.room == 0) {
                try {
                    this.roomNumber = Long.parseLong(new String(this.pos, 1, 6).trim(), 10);
                    this.suffix = Integer.parseInt(new String(this.pos, 7, 3).trim(), 10);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Removes every stored key record; the encryption key row in its own table is kept.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("alv2_key", null, null);
    }

    /**
     * Returns decrypted records as a raw List of KeyRecord; the key row is fetched or created
     * first, even when no records exist.
     */
    public static List loadAll(SQLiteDatabase db) {
        List result = new ArrayList();

        EncryptionKey.loadOrCreate(db);
        Cursor cursor = db.query("alv2_key", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            KeyRecord l = new KeyRecord(cursor);
            l.decrypt(db);
            // Parses pos again, now decrypted, because the constructor saw only its stored form.
            if (l.getRoom() == 0) {
                try {
                    l.roomNumber = Long.parseLong(new String(l.getPos(), 1, 6).trim(), 10);
                    l.suffix = Integer.parseInt(new String(l.getPos(), 7, 3).trim(), 10);
                } catch (Exception e) {
                }
            }
            result.add(l);
        }
        cursor.close();

        return result;
    }

    // Loads the records as stored, without decrypting them.
    static List loadAllRaw(SQLiteDatabase db) {
        // Used by the version-16 upgrade, where stored blocks are still plaintext, so the pos
        // parse below works on what was read.
        List result = new ArrayList();

        Cursor cursor = db.query("alv2_key", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            KeyRecord l = new KeyRecord(cursor);
            if (l.getRoom() == 0) {
                try {
                    l.roomNumber = Long.parseLong(new String(l.getPos(), 1, 6).trim(), 10);
                    l.suffix = Integer.parseInt(new String(l.getPos(), 7, 3).trim(), 10);
                } catch (Exception e) {
                }
            }
            result.add(l);
        }
        cursor.close();

        return result;
    }

    /**
     * Decrypts the five blocks in place, using the same key and vector for each; a missing or
     * empty basic block skips the whole record. It must run once, and only on encrypted blocks.
     */
    protected void decrypt(SQLiteDatabase db) {
        if (this.basic == null || this.basic.length < 1)
            return;

        EncryptionKey encryptionKey = EncryptionKey.loadOrCreate(db);
        basic = ByteUtils.aesCrypt(CryptMode.Decrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), basic);
        ext1 = ByteUtils.aesCrypt(CryptMode.Decrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), ext1);
        ext2 = ByteUtils.aesCrypt(CryptMode.Decrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), ext2);
        free = ByteUtils.aesCrypt(CryptMode.Decrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), free);
        pos = ByteUtils.aesCrypt(CryptMode.Decrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), pos);
    }

    /**
     * Inverse of decrypt, also done in place. Running it twice encrypts twice, so each record is
     * encrypted exactly once before being written.
     */
    protected void encrypt(SQLiteDatabase db) {
        if (this.basic == null || this.basic.length < 1)
            return;

        EncryptionKey encryptionKey = EncryptionKey.loadOrCreate(db);
        basic = ByteUtils.aesCrypt(CryptMode.Encrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), basic);
        ext1 = ByteUtils.aesCrypt(CryptMode.Encrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), ext1);
        ext2 = ByteUtils.aesCrypt(CryptMode.Encrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), ext2);
        free = ByteUtils.aesCrypt(CryptMode.Encrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), free);
        pos = ByteUtils.aesCrypt(CryptMode.Encrypt, encryptionKey.getKey(), encryptionKey.getInitialVector(), pos);
    }

    public Date getCheckIn() {
        return checkIn;
    }

    public Date getCheckOut() {
        return checkOut;
    }

    public String getKeyName() {
        return keyName;
    }

    public byte[] getPos() {
        return pos;
    }

    public long getRoom() {
        return room;
    }

    public List<Long> getStayRooms() {
        return roomIds;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public long getRowId() {
        return rowId;
    }

    /** The key option byte: the first byte of pos, before the room number text. */
    public byte getKeyOption() {
        return pos[0];
    }

    /** The card data sent to the lock (513): the basic, ext1, ext2 and free blocks, 220 bytes. */
    public byte[] getCardData1() {
        return basic;
    }

    public byte[] getCardData2() {
        return ext1;
    }

    public byte[] getCardData3() {
        return ext2;
    }

    public byte[] getCardData4() {
        return free;
    }

    /**
     * Returns -1 unless the blocks are exactly 28, 48, 48, 96 and 48 bytes. It also returns -1
     * when 10 or more records are already stored; that count comes from loadAll, so every row is
     * decrypted first.
     */
    public long insert(SQLiteDatabase db) {
        if (this.basic == null || this.basic.length != 28)
            return -1;
        if (this.ext1 == null || this.ext1.length != 48)
            return -1;
        if (this.ext2 == null || this.ext2.length != 48)
            return -1;
        if (this.free == null || this.free.length != 96)
            return -1;
        if (this.pos == null || this.pos.length != 48)
            return -1;

        if (loadAll(db).size() >= 10)
            return -1;

        // Encrypts this object's own fields, so after the insert, getCardData1 to getCardData4 and
        // getPos return ciphertext.
        encrypt(db);

        ContentValues values = new ContentValues();
        values.put("basic", this.basic);
        values.put("ext1", this.ext1);
        values.put("ext2", this.ext2);
        values.put("free", this.free);
        values.put("pos", this.pos);
        values.put("room", this.room);
        // Missing slots are written as 0 and any rooms beyond five are dropped; a null list leaves
        // the room2 columns at the table's defaults.
        if (this.roomIds != null) {
            values.put("room2_1", this.roomIds.size() > 0 ? this.roomIds.get(0) : 0L);
            values.put("room2_2", this.roomIds.size() > 1 ? this.roomIds.get(1) : 0L);
            values.put("room2_3", this.roomIds.size() > 2 ? this.roomIds.get(2) : 0L);
            values.put("room2_4", this.roomIds.size() > 3 ? this.roomIds.get(3) : 0L);
            values.put("room2_5", this.roomIds.size() > 4 ? this.roomIds.get(4) : 0L);
        }
        values.put("ci", this.checkIn == null ? 0L : this.checkIn.getTime());
        values.put("co", this.checkOut == null ? 0L : this.checkOut.getTime());
        values.put("tz", this.timeZone);
        values.put("key_name", this.keyName);
        // Keeps and returns the new row id, or -1 when the database insert fails.
        this.rowId = db.insert("alv2_key", null, values);
        return this.rowId;
    }

    public void setCheckOut(Date checkOut) {
        this.checkOut = checkOut;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    /**
     * Writes only the five byte blocks, matched by row id, which is what the upgrade needs after
     * encrypting; room, times and name are not written here.
     */
    void update(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("basic", this.basic);
        values.put("ext1", this.ext1);
        values.put("ext2", this.ext2);
        values.put("free", this.free);
        values.put("pos", this.pos);

        db.update("alv2_key", values, "_id=?", new String[]{String.valueOf(rowId)});
    }
}
