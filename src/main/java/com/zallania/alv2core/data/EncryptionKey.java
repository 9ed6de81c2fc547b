/*
 * Holds the single key and initialization vector that KeyRecord uses to encrypt its stored blocks,
 * kept in the key_encryption_key table. loadOrCreate reads the row with _id 1. When that row is
 * absent or has an empty key, it generates a fresh 16-byte key and a 16-byte vector and inserts
 * them as a new row.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.ByteUtils;

public class EncryptionKey {
    private byte[] key;
    private byte[] initialVector;

    public EncryptionKey() {
        super();
    }

    public EncryptionKey(Cursor c) {
        long id = c.getLong(c.getColumnIndex("_id"));
        this.key = c.getBlob(c.getColumnIndex("key"));
        this.initialVector = c.getBlob(c.getColumnIndex("initialVector"));
    }

    static EncryptionKey loadOrCreate(SQLiteDatabase db) {
        EncryptionKey result = null;
        Cursor c = db.query("key_encryption_key", null, "_id=?", new String[]{"1"}, null, null, null);
        if (c.moveToNext())
            result = new EncryptionKey(c);
        c.close();

        // A stored row with a non-empty key is reused as is, so records encrypted with it earlier
        // stay readable.
        if (result != null && result.key != null && result.key.length != 0)
            return result;

        if (result == null)
            result = new EncryptionKey();
        result.key = ByteUtils.randomBytes(16);
        result.initialVector = ByteUtils.randomBytes(16);

        ContentValues cv = new ContentValues();
        cv.put("key", result.key);
        cv.put("initialVector", result.initialVector);
        db.insert("key_encryption_key", null, cv);

        return result;
    }

    public byte[] getInitialVector() {
        return initialVector;
    }

    public byte[] getKey() {
        return key;
    }
}
