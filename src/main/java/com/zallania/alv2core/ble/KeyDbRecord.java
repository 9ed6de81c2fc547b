package com.zallania.alv2core.ble;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.data.KeyRecord;

/**
 * A stored key as the service loads it for a connection: the alv2_key row with that id, decrypted.
 */
public class KeyDbRecord extends KeyRecord {
    KeyDbRecord(Cursor cursor) {
        super(cursor);
    }

    /** The key with this row id, or null when there is none. */
    public static KeyDbRecord load(SQLiteDatabase db, long id) {
        KeyDbRecord result = null;
        Cursor c = db.query("alv2_key", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        // Only the first matching row is read; with no row the result stays null.
        if (c.moveToNext()) {
            result = new KeyDbRecord(c);
            // The record is decrypted while the cursor is still open and before it leaves load.
            result.decrypt(db);
        }
        c.close();
        return result;
    }
}
