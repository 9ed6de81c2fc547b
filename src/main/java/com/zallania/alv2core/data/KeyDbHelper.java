/*
 * Opens alv2_key_db.db at schema version 16 and builds or migrates its tables in steps keyed on
 * the old version. A new database goes through onUpgrade with old version 0, so it gets the full
 * alv2_key table and then, since 0 passes each later check, the aes_key and key_encryption_key
 * tables. An older database first has its separate room2 table folded into five new columns. It
 * then gets the AES key table, then the encryption key table, after which each stored key record
 * is encrypted in place.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zallania.alv2core.ble.ByteUtils;

import java.util.List;
import java.util.Locale;

public class KeyDbHelper extends SQLiteOpenHelper {
    private static final String TAG = ByteUtils.class.getSimpleName();

    public KeyDbHelper(Context context) {
        super(context, "alv2_key_db.db", null, 16);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The first two branches exclude each other, but the later blocks are separate ifs, so one
        // upgrade can run several steps in order.
        if (oldVersion == 0) {
            // 新規DB。
            String sql = String.format("create table alv2_key (%s)",
                    new StringBuilder().append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(",").append("basic BLOB").append(",").append("ext1  BLOB").append(",").append("ext2  BLOB").append(",").append("free  BLOB").append(",").append("pos   BLOB").append(",").append("room INTEGER").append(",").append("room2_1 INTEGER").append(",").append("room2_2 INTEGER").append(",").append("room2_3 INTEGER").append(",").append("room2_4 INTEGER").append(",").append("room2_5 INTEGER").append(",").append("ci INTEGER").append(",").append("co INTEGER").append(",").append("tz INTEGER").append(",").append("key_name TEXT").append(",").append("created INTEGER").toString());
            db.execSQL(sql);
        } else if (oldVersion < 12) {
            // 既存DB。room2を追加するためALTER文を実行する。
            db.execSQL("alter table alv2_key add column room2_1 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_2 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_3 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_4 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_5 INTEGER default 0");

            // room2テーブルからデータをコピーする。
            Cursor c1 = db.query("alv2_key", new String[]{"_id"}, null, null, null, null, null);
            while (c1.moveToNext()) {
                long id = c1.getLong(c1.getColumnIndex("_id"));
                // Reads at most five rooms per key: extra rows are ignored, and missing slots stay
                // 0, which KeyRecord treats as an empty slot.
                Cursor c2 = db.query("room2", new String[]{"alv2_key_id", "room"}, "alv2_Key_id=?",
                        new String[]{String.valueOf(id)}, null, null, null);
                long[] room2 = new long[5];
                int count = 0;
                while (c2.moveToNext() && count < 5) {
                    room2[count++] = c2.getLong(c2.getColumnIndex("room"));
                }
                // The %s is filled with the column name _id, and the six bound values follow in
                // order: five rooms, then the row id.
                db.execSQL(String.format(Locale.US, "update alv2_key set room2_1=?, room2_2=?, room2_3=?, room2_4=?, room2_5=? where %s=?", "_id"), new String[]{String.valueOf(room2[0]), String.valueOf(room2[1]), String.valueOf(room2[2]), String.valueOf(room2[3]), String.valueOf(room2[4]), String.valueOf(id)});
                c2.close();
            }
            c1.close();

            // room2テーブルを削除する。
            String sql = "drop table room2";
            db.execSQL(sql);
        }

        if (oldVersion < 14) {
            String sql = String.format("create table aes_key (%s)",
                    new StringBuilder().append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(",").append("mac TEXT").append(",").append("key BLOB").append(",").append("co INTEGER").append(",").append("created INTEGER").toString());
            db.execSQL(sql);

            db.execSQL("create index mac_index on aes_key (mac)");
        }

        if (oldVersion < 16) {
            // 暗号化の暗号鍵をDB化
            String sql = String.format("create table key_encryption_key (%s)",
                    new StringBuilder().append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(",").append("key BLOB").append(",").append("initialVector BLOB").toString());
            db.execSQL(sql);

            // 既存のKeyRecordを暗号化する
            List keyRecords = KeyRecord.loadAllRaw(db);
            for (Object o : keyRecords) {
                KeyRecord keyRecord = (KeyRecord) o;
                keyRecord.encrypt(db);
                keyRecord.update(db);
            }
        }
    }
}
