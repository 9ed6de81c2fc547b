/*
 * Stores card records in SQLite tables that all share one fixed column layout: an integer id plus
 * val0 to val7, where val0 holds a record's key string, val1 a second string, val2 a deletion flag
 * and val5/val6 two byte blobs. The database handle is injected through setDatabase, and data
 * methods check that it has been set before using it, raising StorageException otherwise. Most
 * methods synchronize on the lock object given to the constructor, so all code sharing that object
 * is serialized against them; because Java monitors are re-entrant, locked methods can call each
 * other. Deletion has two phases: deleteRecord flags rows in val2, and purgeMarked later removes
 * the flagged rows. SQLite failures inside an operation are rethrown as StorageException.
 */
package com.telmerex.mobile.sdk.storage4;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.common.EncodingException;
import com.telmerex.mobile.sdk.storage.CardEntry;
import com.telmerex.mobile.sdk.storage.PlainEntry;
import com.telmerex.mobile.sdk.storage.StorageException;

import java.util.ArrayList;
import java.util.List;

public class SqliteStorage implements RecordStore {

    /**
     * Supplied by the constructor and synchronized on instead of this instance, so any other code
     * holding the same object is mutually excluded with the locked methods here.
     */
    private final Object lock;
    private SQLiteDatabase database;

    public SqliteStorage(Object lock) {
        this.lock = lock;
    }

    /**
     * Returns the file path of the injected database, or an empty string when no database has been
     * set yet.
     */
    @Override
    public String getDatabasePath() {
        String database = "";
        if (this.database != null) {
            database = this.database.getPath();
        }
        return database;
    }

    @Override
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens a transaction in immediate mode, which still lets other connections read. Android
     * binds a transaction to the thread that began it, so commitTransaction or endTransaction must
     * be called on that same thread.
     */
    @Override
    public void beginTransaction() throws StorageException {
        synchronized (this.lock) {
            ensureOpen();
            this.database.beginTransactionNonExclusive();
        }
    }

    @Override
    public void commitTransaction() throws StorageException {
        synchronized (this.lock) {
            ensureOpen();
            // Marking success before ending makes endTransaction commit rather than roll back the
            // work done since beginTransaction.
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
    }

    /**
     * Ends without marking success, so the work done since beginTransaction is rolled back unless
     * setTransactionSuccessful was already called for it.
     */
    @Override
    public void endTransaction() throws StorageException {
        synchronized (this.lock) {
            ensureOpen();
            this.database.endTransaction();
        }
    }

    @Override
    public void disableBusyTimeout() throws StorageException {
        // Reads the field into a local so that the null check and the query use the same
        // reference.
        SQLiteDatabase local = database;

        if (local == null) {
            throw new StorageException("Unable to disable busy timeout");
        }
        // A busy timeout of zero makes SQLite fail with a busy error at once, instead of waiting,
        // when another connection holds the database lock.
        local.rawQuery("PRAGMA busy_timeout = 0;", null).close();
    }

    @Override
    public void enableAutoVacuum() throws StorageException {

        synchronized (this.lock) {
            SQLiteStatement script = null;
            try {
                ensureOpen();
                // auto_vacuum 1 is full mode, in which freed pages are returned to the file system
                // at each commit. SQLite only switches an existing database that already has
                // tables to this mode after a VACUUM.
                final String query = "PRAGMA auto_vacuum = '1';";

                script = this.database.compileStatement(query);
                script.execute();

            } catch (Exception e) {

                throw new StorageException("unable to set auto_vacuum", e);
            } finally {

                if (script != null) {
                    script.close();
                }
            }
        }
    }

    @Override
    public void attachDatabase(String databasePath, String databaseName) throws StorageException {

        synchronized (this.lock) {

            SQLiteStatement script = null;
            try {
                ensureOpen();
                // Once attached, the tables in that file can be reached as databaseName.table on
                // this connection until detachDatabase is called with the same name.
                final String query = "ATTACH DATABASE '" + databasePath + "' AS " + databaseName;

                script = this.database.compileStatement(query);
                script.execute();

            } catch (Exception e) {

                throw new StorageException("unable to attach database", e);
            } finally {

                if (script != null) {
                    script.close();
                }
            }
        }
    }

    @Override
    public void detachDatabase(String databaseName) throws StorageException {

        synchronized (this.lock) {

            SQLiteStatement script = null;
            try {
                ensureOpen();
                // Takes the schema name that was given to attachDatabase. An unknown name makes
                // SQLite report an error, which is rethrown as StorageException.
                final String query = "DETACH DATABASE " + databaseName;

                script = this.database.compileStatement(query);
                script.execute();

            } catch (Exception e) {

                throw new StorageException("unable to detach database", e);
            } finally {

                if (script != null) {
                    script.close();
                }
            }
        }
    }

    @Override
    public void dropTable(String table) throws StorageException {

        synchronized (this.lock) {

            SQLiteStatement script = null;
            try {
                ensureOpen();
                // No IF EXISTS clause is used, so dropping a table that is absent throws
                // StorageException. tableExists can be checked first.
                final String query = "DROP TABLE '" + table + "'";

                script = this.database.compileStatement(query);
                script.execute();

            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {

                if (script != null) {
                    script.close();
                }
            }
        }
    }

    @Override
    public boolean tableExists(String tableName) throws StorageException {
        synchronized (this.lock) {

            Cursor c = null;
            try {
                ensureOpen();
                // sqlite_master lists tables, indexes, views and triggers, and any of these counts
                // when its tbl_name equals the argument. Only the main schema is searched, not
                // attached databases.
                final String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

                c = this.database.rawQuery(query, new String[]{tableName});
                if (c != null) {
                    // Any row at all means the table exists. Returning from inside try still runs
                    // finally, so the cursor is closed on both paths.
                    if (c.getCount() > 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
                throw new StorageException("error while check database", e);
            } finally {

                if (c != null) {
                    c.close();
                }
            }
        }
        // Reached when the query matched no row.
        return false;
    }

    @Override
    public void createTable(String table) throws StorageException {
        synchronized (this.lock) {

            SQLiteStatement script = null;
            try {
                ensureOpen();
                // Every table made here has the layout the rest of the class relies on: val0 and
                // val1 are the strings compared by listMainRecordIds and markRowsDeleted, val2 is
                // the flag that deleteMarked tests, and val5/val6 are the blobs read and written
                // by the record methods. No method here reads or writes val3, val4 or val7. id
                // INTEGER PRIMARY KEY aliases the rowid, so an insert that omits id gets a fresh
                // one. There is no IF NOT EXISTS clause, so an existing table causes a throw.
                final String query = "CREATE TABLE '" + table + "' (id INTEGER PRIMARY KEY, " +
                        "val0 TEXT DEFAULT NULL, " +
                        "val1 TEXT DEFAULT NULL, " +
                        "val2 INTEGER DEFAULT 0, " +
                        "val3 INTEGER DEFAULT 0, " +
                        "val4 INTEGER DEFAULT 0, " +
                        "val5 BLOB DEFAULT NULL, " +
                        "val6 BLOB DEFAULT NULL, " +
                        "val7 BLOB DEFAULT NULL)";

                script = this.database.compileStatement(query);
                script.execute();

            } catch (Exception e2) {
                throw new StorageException("error while create database table", e2);
            } finally {

                if (script != null) {
                    script.close();
                }
            }
        }
    }

    // Returns the id of the row already stored under this key, otherwise inserts a new row.
    @Override
    public long insertRecord(String tableName, ApduBuffer id, ApduBuffer type) throws StorageException {
        // Only id is null-checked here; type is first used inside insertValues.
        if (id == null) {
            throw new StorageException("Filename is null");
        }

        // Lookup and insert run under one lock hold (re-entrant), so another holder of the lock
        // cannot insert the same key in between.
        synchronized (this.lock) {
            // Matches val0 against the key string. If key K was stored earlier as row 7, a second
            // call with K returns 7 and writes nothing, whatever type is passed, even when that
            // row is flagged but not yet purged.
            CardEntry fileSystemEntry = loadRecordEntry(tableName, id);
            if (fileSystemEntry != null) {
                return fileSystemEntry.getId();
            }
            return insertValues(tableName, id, type);
        }
    }

    @Override
    public void renameRecordId(String name, String tableName, String oldId, String newId) throws StorageException {
        synchronized (this.lock) {
            try {
                ensureOpen();

                // The ids are bound as text. The integer affinity of the id column turns numeric
                // text such as "7" into 7, both in the comparison and in the stored value. A newId
                // already used by another row fails the primary key constraint.
                final String query = "UPDATE " + tableName + " SET id=? where id=?";
                SQLiteStatement script = this.database.compileStatement(query);

                script.bindString(1, newId);
                script.bindString(2, oldId);

                // executeUpdateDelete returns the number of changed rows, so an oldId that matches
                // nothing changes zero rows and passes this check. Any StorageException raised
                // here is caught below and wrapped again.
                long lastId = script.executeUpdateDelete();
                if (lastId == -1) {
                    throw new StorageException("Error while updating data");
                }

            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    /**
     * Always throws. Lookups by key go through loadRecordEntry, and lookups by row id go through
     * readRecordAt.
     */
    @Override
    public PlainEntry findRecord(String tableName, String id) throws StorageException {
        throw new StorageException("Not Implemented in V2.4");
    }

    @Override
    public void saveRecord(String tableName, CardEntry entry) throws StorageException {
        synchronized (this.lock) {
            try {
                ensureOpen();
                // Rewrites only the two blobs of the row chosen by id; val0, val1 and the flag
                // stay as they were. Unlike updateRecord, it accepts zero changed rows.
                final String query = "UPDATE " + tableName + "  SET val5=?, val6=? where id=?";

                SQLiteStatement script = this.database.compileStatement(query);

                script.bindBlob(1, entry.getData());
                script.bindBlob(2, entry.getTag());
                script.bindLong(3, entry.getId());

                long lastId = script.executeUpdateDelete();
                if (lastId == -1) {
                    throw new StorageException("Error while inserting data");
                }

            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    @Override
    public void createIndex(String tableName, String index, String rows) throws StorageException {
        synchronized (this.lock) {
            try {
                ensureOpen();

                // The index is named after the table and the index argument joined by an
                // underscore. For example, table cards, index key and rows val0 give CREATE INDEX
                // cards_key ON cards(val0). rows is placed as written, and reusing an existing
                // index name makes SQLite fail.
                final String query = "CREATE INDEX " + tableName + "_" + index + " ON " + tableName + "(" + rows + ")";
                SQLiteStatement script = this.database.compileStatement(query);

                script.execute();

            } catch (Exception e) {
                throw new StorageException("Error while create index", e);
            }
        }
    }

    @Override
    public CardEntry loadRecordEntry(String tableName, ApduBuffer key) throws StorageException {
        synchronized (this.lock) {

            CardEntry entity = null;

            Cursor data = null;
            try {

                ensureOpen();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);

                String[] requestedFields = new String[]{"id", "val1", "val5", "val6"};
                // The key is compared in its string form, the same form insertValues writes into
                // val0. Flagged rows are not filtered out.
                String condition = "val0=?";
                String[] selection = new String[]{key.asString()};

                data = builder.query(this.database, requestedFields, condition, selection, null, null, null);
                int count = data.getCount();

                // Zero rows leaves entity null, one row builds a CardEntry, and more than one
                // means the key was stored twice, which is reported as an error.
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    data.moveToFirst();

                    int idColumnIndex = data.getColumnIndex("id");
                    int val1ColumnIndex = data.getColumnIndex("val1");
                    int val5ColumnIndex = data.getColumnIndex("val5");
                    int val6ColumnIndex = data.getColumnIndex("val6");

                    int id = data.getInt(idColumnIndex);

                    String apduCommand1 = data.getString(val1ColumnIndex);
                    byte[] apduCommand2 = data.getBlob(val5ColumnIndex);
                    byte[] apduResponse2 = data.getBlob(val6ColumnIndex);
                    ApduBuffer ab = null;
                    // val1 is NULL in rows written by insertRecordRow, which sets only id and the
                    // blobs. In that case the second buffer stays null instead of being parsed.
                    if (apduCommand1 != null) {
                        ab = ApduBuffer.fromString(apduCommand1);
                    }

                    // The entry keeps the caller's key object rather than rebuilding it from val0.
                    entity = new CardEntry(id, apduCommand2, key, ab, apduResponse2);
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading record");
            } finally {

                if (data != null) {
                    data.close();
                }
            }

            return entity;
        }
    }

    @Override
    public PlainEntry readRecordAt(String tableName, int id) throws StorageException {
        synchronized (this.lock) {

            PlainEntry entity = null;

            Cursor data = null;
            try {

                ensureOpen();
                // The single string "id, val5, val6" goes into the select list as written, so the
                // query still returns three columns that getColumnIndex can find.
                data = queryById(tableName, id, new String[]{"id, val5, val6"});

                int count = data.getCount();

                // id is the primary key, so at most one row can match; null is returned when none
                // does.
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    data.moveToFirst();

                    int idColumnIndex = data.getColumnIndex("id");
                    int val5ColumnIndex = data.getColumnIndex("val5");
                    int val6ColumnIndex = data.getColumnIndex("val6");

                    long idEntry = data.getLong(idColumnIndex);

                    byte[] apduCommand2 = data.getBlob(val5ColumnIndex);
                    byte[] apduResponse2 = data.getBlob(val6ColumnIndex);

                    entity = new PlainEntry(idEntry, apduCommand2, apduResponse2);
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading record");
            } finally {

                if (data != null) {
                    data.close();
                }
            }

            return entity;
        }
    }

    @Override
    public void updateRecord(String tableName, CardEntry record) throws StorageException {
        synchronized (this.lock) {
            try {
                ensureOpen();

                // Same update as saveRecord, but with the table name quoted. An id with no row
                // raises "No rows modified", and the outer catch wraps it with its message
                // appended.
                String query = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = this.database.compileStatement(query);

                statement.bindBlob(1, record.getData());
                statement.bindBlob(2, record.getTag());
                statement.bindLong(3, record.getId());

                long modifiedRows = statement.executeUpdateDelete();

                if (modifiedRows <= 0) {

                    throw new StorageException("No rows modified");
                }

            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void upsertRecord(String tableName, ApduCommand2 record) throws StorageException {
        synchronized (this.lock) {
            try {
                ensureOpen();

                String query = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = this.database.compileStatement(query);

                statement.bindBlob(1, record.getData());
                statement.bindBlob(2, record.getTag());
                statement.bindLong(3, record.getId());

                long modifiedRows = statement.executeUpdateDelete();

                // Zero changed rows means no row has this id, so the record is inserted under its
                // own id within the same lock hold. Example: id 12 is absent, so the update
                // changes 0 rows, and insertRecordRow adds row 12 with val0 and val1 NULL and val2
                // 0.
                if (modifiedRows <= 0) {

                    insertRecordRow(tableName, record);
                }

            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public List listRecordIds(String tableName) throws StorageException {
        synchronized (this.lock) {

            List<Object> apduCommands = new ArrayList<Object>();

            Cursor data = null;
            try {
                ensureOpen();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);

                // With no selection and no ordering, every row is listed, including flagged rows
                // that have not been purged, in whatever order SQLite returns them.
                data = builder.query(this.database, new String[]{"id"}, null, null, null, null, null);
                if (data.getCount() > 0) {
                    int valColumnIndex = data.getColumnIndex("id");
                    for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
                        // ids are read with getString, so the list holds strings such as "7"
                        // rather than numbers.
                        String key = data.getString(valColumnIndex);
                        apduCommands.add(key);
                    }
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (data != null) {
                    data.close();
                }
            }

            return apduCommands;
        }
    }

    @Override
    public List listMainRecordIds(String tableName) throws StorageException {
        synchronized (this.lock) {

            List<Object> apduCommands = new ArrayList<Object>();

            Cursor data = null;
            try {
                ensureOpen();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);

                // Only rows whose val0 equals val1 are returned, meaning rows inserted with the
                // same key and type string. A NULL in either column never matches, because NULL =
                // NULL is not true in SQL.
                data = builder.query(this.database, new String[]{"val0"}, "val0=val1", null, null, null, null);
                if (data.getCount() > 0) {
                    int valColumnIndex = data.getColumnIndex("val0");
                    for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
                        String key = data.getString(valColumnIndex);
                        apduCommands.add(key);
                    }
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (data != null) {
                    data.close();
                }
            }

            return apduCommands;
        }
    }

    @Override
    public void clearTable(String table) throws StorageException {
        synchronized (this.lock) {
            try {
                ensureOpen();
                // Deletes every row, flagged or not, but keeps the table. purgeMarked removes only
                // the flagged rows.
                final String query = "DELETE FROM '" + table + "'";

                SQLiteStatement script = this.database.compileStatement(query);
                script.execute();

            } catch (Exception e) {
                throw new StorageException("Error while deleting data", e);
            }
        }
    }

    /**
     * Removes the rows flagged by deleteRecord. Until this runs, those rows still appear in
     * loadRecordEntry, in both list methods and in the lookup made by insertRecord.
     */
    @Override
    public void purgeMarked(String table) throws StorageException {
        deleteMarked(table);
    }

    @Override
    public void execSql(String script) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                ensureOpen();

                // Runs the given statement text under the lock. Any failure, including a syntax
                // error, is reported as StorageException.
                statement = this.database.compileStatement(script);
                statement.execute();
            } catch (Exception ex) {

                throw new StorageException("unable to migrate data", ex);
            } finally {

                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Takes no lock itself; the lock is taken inside markRowsDeleted.
     */
    @Override
    public void deleteRecord(String tableName, ApduBuffer key) throws StorageException {
        try {
            ensureOpen();
            String keyString = key.asString();
            // Passing the key for both parameters flags the row whose val0 is the key and also
            // every row whose val1 is the key. Example: deleting K flags both A(val0=K, val1=K)
            // and B(val0=M, val1=K).
            markRowsDeleted(tableName, keyString, keyString);
        } catch (EncodingException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public void createBasicTable(String tableName) throws StorageException {
        // Creates the same layout as createTable.
        createTable(tableName);
    }

    /**
     * The caller owns the returned cursor and must close it. id is passed as a text argument,
     * which the integer affinity of the id column converts for the comparison.
     */
    private Cursor queryById(String tableName, int id, String[] columns) throws StorageException {
        if (database == null) {
            throw new StorageException("Unable to open database");
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        return builder.query(database, columns, "id=?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * Checks only that a handle has been set, not that it is still open; a closed handle fails
     * later inside the SQLite call.
     */
    private void ensureOpen() throws StorageException {
        if (database == null) {
            throw new StorageException("Unable to open database");
        }
    }

    /**
     * Both buffers are converted to strings before the lock is taken, so an encoding failure
     * becomes a StorageException without touching the database.
     */
    private long insertValues(String tableName, ApduBuffer key, ApduBuffer type) throws StorageException {
        Long result;
        try {
            String keyString = key.asString();
            String typeString = type.asString();

            synchronized (lock) {
                try {
                    ensureOpen();

                    // Only val0 and val1 are supplied, so id comes from the rowid and val2
                    // defaults to 0, which means the new row is not flagged.
                    final String query = "INSERT INTO " + tableName + " (val0, val1) VALUES(?, ?)";
                    SQLiteStatement script = database.compileStatement(query);

                    script.bindString(1, keyString);
                    script.bindString(2, typeString);

                    // executeInsert returns the new rowid, or -1 on failure. That rowid is the
                    // value insertRecord hands back.
                    long lastId = script.executeInsert();
                    if (lastId != -1) {

                        result = lastId;
                    } else {
                        throw new StorageException("Error while inserting data");
                    }

                } catch (Exception e) {
                    throw new StorageException("Error while inserting data", e);
                }
            }
        } catch (EncodingException e) {
            throw new StorageException(e);
        }

        return result;

    }

    private void insertRecordRow(String tableName, ApduCommand2 record) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // The insert sets an explicit id, so it fails the primary key constraint if that
                // id already exists; upsertRecord calls it only after its update matched no row.
                String query = "INSERT INTO '" + tableName + "' (id, val5, val6) VALUES(?, ?, ?)";
                SQLiteStatement statement = database.compileStatement(query);

                statement.bindLong(1, record.getId());
                statement.bindBlob(2, record.getData());
                statement.bindBlob(3, record.getTag());

                long lastId = statement.executeInsert();
                if (lastId == -1) {
                    throw new StorageException("Error while inserting data");
                }

            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    // Flags matching rows; deleteMarked removes them later.
    private void markRowsDeleted(String tableName, String val0, String val1) throws StorageException {

        synchronized (lock) {
            try {
                ensureOpen();

                String query = "UPDATE '" + tableName + "' SET val2=1 WHERE val0=? OR val1=?";
                SQLiteStatement statement = database.compileStatement(query);

                statement.bindString(1, val0);
                statement.bindString(2, val1);

                long modifiedRows = statement.executeUpdateDelete();
                // Rows already flagged still match and count as modified, so deleting the same key
                // twice before a purge succeeds both times. A key with no row at all throws.
                if (modifiedRows <= 0) {

                    throw new StorageException("Error while mark records as deleted, no records found");
                }

            } catch (Exception e) {
                throw new StorageException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            }
        }
    }

    private void deleteMarked(String tableName) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Removes only rows whose flag is 1. execute reports no row count, so a sweep that
                // finds nothing is not an error.
                final String query = "DELETE FROM '" + tableName + "' WHERE val2=1";
                SQLiteStatement script = database.compileStatement(query);

                script.execute();

            } catch (Exception e) {
                throw new StorageException("Error while delete marked records" + e.getLocalizedMessage(), e);
            }
        }
    }

}
