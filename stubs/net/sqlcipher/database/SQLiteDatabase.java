package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's SQLiteDatabase, which is not served as a jar: there are no native
 * libraries to load.
 */
public class SQLiteDatabase {
    public static void loadLibs(Context context) {
    }
}
