/*
 * Stores aliases in the single table alias of bleplugin.db and looks one up by filename, returning
 * its wcaid and qualifier in an AliasRecord.
 */
package com.telmerex.mobile.sdk.alias;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AliasDatabase extends SQLiteOpenHelper {
    public AliasDatabase(Context context) {
        super(context, "bleplugin.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String sql = "CREATE TABLE alias (id INTEGER PRIMARY KEY, filename TEXT, wcaid TEXT, qualifier INTEGER, created INTEGER)";
        database.execSQL(sql);
    }

    /**
     * onUpgrade does nothing, so raising the version number would keep the table exactly as
     * onCreate made it at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Only the first matching row is used, and null means no row matched. The cursor and database
     * are closed on both paths. The id and created columns are never read.
     */
    public AliasRecord findByFilename(String filename) {
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.query("alias", new String[]{"wcaid", "qualifier"}, "filename=?", new String[]{filename}, null, null, null);
        if (cursor.moveToFirst()) {
            AliasRecord aliasRecord = new AliasRecord();
            aliasRecord.setFilename(filename);
            aliasRecord.setWcaId(cursor.getString(0));
            aliasRecord.setQualifier(cursor.getInt(1));
            cursor.close();
            database.close();
            return aliasRecord;
        }
        cursor.close();
        database.close();
        return null;
    }
}
