/*
 * Opens log_db.db at version 1, holding the audit_log table that AuditLog rows go into, and keeps
 * one writable handle from open until close.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public LogDbHelper(Context context) {
        super(context, "log_db.db", null, 1);
    }

    @Override
    public void close() {
        // Closes only the handle obtained by open and clears it, so getDatabase returns null until
        // open runs again.
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void open() {
        this.database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops and recreates audit_log, losing its rows. The drop sits in a try
        // because the table does not yet exist when onCreate calls this.
        try {
            db.execSQL("drop table audit_log");
        } catch (Exception e) {
        }
        String sql = String.format("create table audit_log (%s)",
                new StringBuilder().append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(",").append("date INTEGER").append(",").append("room_type INTEGER(1)").append(",").append("battery INTEGER(1)").append(",").append("ng_count INTEGER(1)").append(",").append("dead_status INTEGER(1)").append(",").append("room INTEGER").append(",").append("error INTEGER(1)").toString());
        db.execSQL(sql);
    }
}
