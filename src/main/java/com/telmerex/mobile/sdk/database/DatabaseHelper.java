/*
 * Keeps three process-wide SQLiteOpenHelper singletons, each created lazily by its own
 * synchronized getter, and hands out their writable databases for SqliteRecordStore to attach to.
 * The helpers define no schema; tables are created per credential type at run time.
 */
package com.telmerex.mobile.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper firstInstance = null;
    private static DatabaseHelper secondInstance = null;
    private static DatabaseHelper thirdInstance = null;

    private DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Only the first call creates the helper and later arguments are ignored, so a call with
     * "b.db" after one with "a.db" still returns the helper for a.db.
     */
    public static synchronized DatabaseHelper getFirstInstance(Context context,
                                                               String name, int version) {
        if (firstInstance == null) {
            firstInstance = new DatabaseHelper(context, name, version);
        }

        return firstInstance;
    }

    public static synchronized DatabaseHelper getSecondInstance(Context context,
                                                                String name, int version) {
        if (secondInstance == null) {
            secondInstance = new DatabaseHelper(context, name, version);
        }

        return secondInstance;
    }

    public static synchronized DatabaseHelper getThirdInstance(Context context,
                                                               String name, int version) {
        if (thirdInstance == null) {
            thirdInstance = new DatabaseHelper(context, name, version);
        }

        return thirdInstance;
    }

    /**
     * Reads the static slot, not this instance, so the matching getter must have run first.
     */
    SQLiteDatabase getFirstDatabase() {
        return firstInstance.getWritableDatabase();
    }

    SQLiteDatabase getSecondDatabase() {
        return secondInstance.getWritableDatabase();
    }

    SQLiteDatabase getThirdDatabase() {
        return thirdInstance.getWritableDatabase();
    }
}
