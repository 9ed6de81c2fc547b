/*
 * Provides four lazily created, process-wide SQLiteOpenHelper singletons, one per role, each
 * guarded by a synchronized static factory. onCreate and onUpgrade do nothing, so opening a
 * database creates or versions the file without creating tables.
 */
package com.telmerex.mobile.sdk.storage4;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper mainHelper;
    private static DatabaseHelper primaryHelper;
    private static DatabaseHelper readOnlyHelper;
    private static DatabaseHelper secondaryHelper;

    private DatabaseHelper(final Context context, final String dbName, final int dbVersion) {
        super(context, dbName, null, dbVersion);
    }

    /**
     * Context, name and version apply only on the first call; later calls return the existing
     * helper and ignore their arguments. The other three factories follow the same rule.
     */
    public static synchronized DatabaseHelper mainInstance(final Context context, final String dbName, final int dbVersion) {
        if (mainHelper == null) {
            mainHelper = new DatabaseHelper(context, dbName, dbVersion);
        }

        return mainHelper;
    }

    public static synchronized DatabaseHelper primaryInstance(final Context context, final String dbName, final int dbVersion) {
        if (primaryHelper == null) {
            primaryHelper = new DatabaseHelper(context, dbName, dbVersion);
        }

        return primaryHelper;
    }

    public static synchronized DatabaseHelper readOnlyInstance(final Context context, final String dbName, final int dbVersion) {
        if (readOnlyHelper == null) {
            readOnlyHelper = new DatabaseHelper(context, dbName, dbVersion);
        }

        return readOnlyHelper;
    }

    public static synchronized DatabaseHelper secondaryInstance(final Context context, final String dbName, final int dbVersion) {
        if (secondaryHelper == null) {
            secondaryHelper = new DatabaseHelper(context, dbName, dbVersion);
        }

        return secondaryHelper;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * Reads the static helper, not this instance, so it returns the main database whichever helper
     * calls it, and it throws NullPointerException if mainInstance has not run yet.
     */
    @SuppressWarnings("WeakerAccess")
    public SQLiteDatabase getMainDatabase() {
        return mainHelper.getWritableDatabase();
    }

    @SuppressWarnings("WeakerAccess")
    public SQLiteDatabase getPrimaryDatabase() {
        return primaryHelper.getWritableDatabase();
    }

    @SuppressWarnings("WeakerAccess")
    public SQLiteDatabase getReadOnlyDatabase() {
        // The only getter that uses getReadableDatabase instead of getWritableDatabase.
        return readOnlyHelper.getReadableDatabase();
    }

    @SuppressWarnings("WeakerAccess")
    public SQLiteDatabase getSecondaryDatabase() {
        return secondaryHelper.getWritableDatabase();
    }

}
