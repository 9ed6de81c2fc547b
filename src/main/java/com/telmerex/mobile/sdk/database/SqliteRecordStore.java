/*
 * Keeps credential records in SQLite, one table per credential type, and reports failures as a
 * StorageException that carries an ErrorInfo. A caller first attaches the database of one
 * DatabaseHelper singleton; until then each SQL-running method fails in ensureOpen. Those methods
 * synchronize on the lock handed to the constructor, while the private row helpers take no lock
 * and run only inside them. Stale rows are removed in two steps: markRecords sets val1=1 on the
 * lowest ids, loadPendingRecords reads those flagged rows, and deleteMarkedRecords deletes them.
 */
package com.telmerex.mobile.sdk.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.common.ApduCommand2;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.model.DataRecord;
import com.telmerex.mobile.sdk.model.RangeRecord;
import com.telmerex.mobile.sdk.model.SimpleRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to separate sql from calling code
 */
public class SqliteRecordStore implements RecordStore {

    /**
     * Null until one of the attach methods runs; each attach replaces it, so the most recent call
     * decides which helper's database every later statement uses.
     */
    private SQLiteDatabase database = null;
    /**
     * Supplied by the caller so several stores can share it; every SQL-running method below
     * synchronizes on it, so their statements never interleave with each other.
     */
    private final Object lock;

    public SqliteRecordStore(Object lock) {
        this.lock = lock;
    }

    public boolean tableExists(final String credentialType) throws StorageException {

        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();

                // sqlite_master lists tables and indexes alike, and an index row carries its
                // table's name in tbl_name, so DISTINCT folds them into one row; any row means the
                // table exists. String.valueOf turns a null type into the text null, so a null
                // type looks for a table of that name.
                String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                cursor = database.rawQuery(sql, new String[]{String.valueOf(credentialType)});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public void enableAutoVacuum() throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Value 1 is FULL auto-vacuum. SQLite applies a change to this setting only before
                // the first table is created or after a VACUUM, so it belongs on a fresh database.
                SQLiteStatement statement = database.compileStatement("PRAGMA auto_vacuum = '1';");
                statement.execute();
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public ArrayList loadRecords(final String credentialType) throws StorageException {
        synchronized (lock) {
            final ArrayList result = new ArrayList();
            Cursor cursor = null;
            try {
                ensureOpen();

                // Rows come back with id descending, so the list is in reverse id order; an empty
                // table gives an empty list.
                cursor = queryAllRecords(credentialType);
                final int count = cursor.getCount();

                if (count > 0) {
                    // Retrieve column numbers from table
                    final int iColumnId = cursor.getColumnIndex("id");
                    final int iColumnResponseValue = cursor.getColumnIndex("record");

                    // Iterate the rows of the table
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        DataRecord rec;

                        // Extract values for current row
                        final String id = cursor.getString(iColumnId);
                        final byte[] record = cursor.getBlob(iColumnResponseValue);

                        rec = new DataRecord(id, record);

                        result.add(rec);

                        // Proceed to next row
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    public void commitTransaction() throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Marking the transaction successful must come before endTransaction; ending
                // without it rolls the work back, which is what rollbackTransaction relies on.
                database.setTransactionSuccessful();
                database.endTransaction();
            }
            catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public SimpleRecord loadRecord(final String credentialType, final String id) throws StorageException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();

                // The id goes into the WHERE clause as an escaped string literal. More than one
                // row is reported as an error, exactly one gives a SimpleRecord built from the
                // passed id and the blob, and no row falls through to return null.
                cursor = queryRecordsById(credentialType, id);
                final int count = cursor.getCount();
                if (count > 1) {
                    String errorMsg = "Error while loading record, more found as expected, count:" + count;
                    throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, errorMsg));
                }

                if (count == 1) {
                    cursor.moveToFirst();

                    // Retrieve column numbers from table
                    final int iColumnResponseValue = cursor.getColumnIndex("record");

                    SimpleRecord rec;

                    final byte[] record = cursor.getBlob(iColumnResponseValue);
                    rec = new SimpleRecord(id, record);

                    return rec;
                }

            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    public void rollbackTransaction() throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();
                // endTransaction without setTransactionSuccessful discards the changes made since
                // beginTransaction.
                database.endTransaction();
            }
            catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public List loadPendingRecords(final String credentialType) throws StorageException {
        Cursor cursor = null;
        synchronized (lock) {
            final List<RangeRecord> result = new ArrayList<>();
            try {
                ensureOpen();

                // Only rows flagged by markRecords (val1=1) are read. The single column string is
                // placed as written into the SELECT list, so it selects three columns. No ORDER BY
                // is given, so the row order is whatever SQLite returns.
                cursor = database.query(credentialType, new String[]{"id, val4, record"},
                        "val1=1", null, null, null, null);
                final int count = cursor.getCount();

                if (count > 0) {
                    final int id = cursor.getColumnIndex("id");
                    final int val4 = cursor.getColumnIndex("val4");
                    final int record = cursor.getColumnIndex("record");

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final int idInt = cursor.getInt(id);
                        final long val4Long = cursor.getLong(val4);
                        final byte[] recordByte = cursor.getBlob(record);

                        // The fourth RangeRecord argument is an empty array; only id, val4 and
                        // record are read from the row.
                        result.add(new RangeRecord(idInt, val4Long, recordByte, new byte[0]));

                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * Marks the oldest entries for deletion
     * @param count number of entries to mark for deletion
     * @return number of entries that were marked
     */
    public int markRecords(String credentialType, int count) throws StorageException {
        synchronized (lock) {
            int rowsUpdated = 0;
            try {
                ensureOpen();

                // The subquery picks the count lowest ids: with ids 3, 5, 8, 9 and count 2, rows 3
                // and 5 are flagged and 2 is returned. Already flagged rows are not skipped, so a
                // second call with 2 flags the same two rows again. A negative count means no
                // limit in SQLite and flags every row.
                final String query = "UPDATE '"
                        + credentialType + "' set val1=1"
                        + " WHERE id IN"
                        + " (select id from '"
                        + credentialType + "' ORDER BY id ASC LIMIT ?)";

                final SQLiteStatement statement = database.compileStatement(query);
                statement.bindLong(1, count);
                rowsUpdated = statement.executeUpdateDelete();
            }
            catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }

            return rowsUpdated;
        }
    }

    public void dropTable(String credentialType) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();
                // There is no IF EXISTS, so dropping a missing table raises a StorageException.
                final String query = "DROP TABLE '"
                        + credentialType + "'";

                final SQLiteStatement statement = database.compileStatement(query);
                statement.execute();
            }
            catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public void createIndex(String credentialType, String indexName, String index) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();
                // The index name joins type and name with an underscore, so ("OWPAC", "byVal4",
                // "val4") gives CREATE INDEX OWPAC_byVal4 on OWPAC (val4). An existing index of
                // that name makes the statement fail.
                final String query = "CREATE INDEX " + credentialType + "_" + indexName
                        + " on " + credentialType + " (" + index + ")";

                final SQLiteStatement statement = database.compileStatement(query);
                statement.execute();
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public void createTable(String credentialType) throws StorageException {
        synchronized (lock) {
            // The OWPAC layout has an integer id and an extra val4 column, which
            // loadPendingRecords, loadValues and insertRecord need; other types get a text id
            // keyed by record name. Both layouts carry val1, the flag used by markRecords and
            // deleteMarkedRecords.
            final boolean isRangeCredential = credentialType.equals("OWPAC");
            try {
                ensureOpen();
                final String query;

                // INTEGER PRIMARY KEY makes id the rowid, so insertRecord can leave it out and
                // SQLite assigns it.
                if (isRangeCredential) {
                    query = "CREATE TABLE '"
                            + credentialType +
                            "'(id INTEGER PRIMARY KEY, " +
                            "val0 INTEGER DEFAULT 0, " +
                            "val1 INTEGER DEFAULT 0, " +
                            "val2 BLOB, " +
                            "val3 BLOB, " +
                            "val4 INTEGER DEFAULT 0, " +
                            "record BLOB)";
                } else {
                    query = "CREATE TABLE '" + credentialType
                            + "'(id TEXT PRIMARY KEY, "
                            + "val0 INTEGER DEFAULT 0, "
                            + "val1 INTEGER DEFAULT 0, "
                            + "val2 BLOB, "
                            + "val3 BLOB , "
                            + "record BLOB)";
                }

                // Without IF NOT EXISTS this fails on an existing table, so check tableExists
                // first.
                final SQLiteStatement statement = database.compileStatement(query);
                statement.execute();
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public long getTableSize(String credentialType) throws StorageException {
        throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    public void updateRecord(String credentialType, ApduCommand2 record) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();
                // updateRow already converts its own errors, so its StorageException is passed on
                // unchanged instead of being wrapped a second time.
                updateRow(credentialType, record.getName(), record.getData());
            } catch (StorageException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    /**
     * Returns the amount of entries marked for deletion
     * that were deleted
     * @return number of entries that were deleted
     */
    public int deleteMarkedRecords(String credentialType) throws StorageException {
        int rowsDeleted = 0;
        synchronized (lock) {
            try {
                ensureOpen();

                // Removes the rows flagged by markRecords; with none flagged it returns 0.
                final String query = "DELETE FROM '"
                        + credentialType + "' where val1=1";
                final SQLiteStatement statement = database.compileStatement(query);
                rowsDeleted = statement.executeUpdateDelete();
            }
            catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }

            return rowsDeleted;
        }
    }

    public void deleteRecord(String credentialType, String id) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // deleteRow reports an error when no row matched the id, so deleting an absent
                // record fails instead of passing unnoticed.
                deleteRow(credentialType, id);
            }
            catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public void beginTransaction() throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Non-exclusive means IMMEDIATE mode. Android ties the transaction to the calling
                // thread, so the matching commit or rollback has to come from the same thread.
                database.beginTransactionNonExclusive();
            }
            catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public int countRecords(final String credentialType) throws StorageException {
        Cursor cursor = null;
        synchronized (lock) {
            int count = 0;
            try {
                ensureOpen();

                // A null id leaves out the WHERE clause, so all rows are counted through the
                // cursor's row count.
                cursor = queryRecordsById(credentialType, null);
                count = cursor.getCount();
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }
    }

    /**
     * Loads the val4 values of a table
     * @return values ordered by id ascending
     * @throws StorageException on error
     */
    public List loadValues(String tableName) throws StorageException {
        Cursor cursor = null;
        synchronized (lock) {
            List<Integer> values = new ArrayList<>();
            try {
                ensureOpen();

                // val4 is read as an int and collected in ascending id order; the table needs the
                // OWPAC layout, since the other layout has no val4.
                cursor = database.query(tableName, new String[]{"val4"},
                        null, null, null, null, "id ASC");

                final int count = cursor.getCount();
                if (count > 0) {
                    final int val4 = cursor.getColumnIndex("val4");

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final int value = cursor.getInt(val4);

                        values.add(value);

                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return values;
        }
    }

    public SimpleRecord loadRecordAt(String credentialType, int index) throws StorageException {
        throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    public void attachWritableDatabase(final DatabaseHelper instance) {
        // Uses the first helper; it must already exist, because getFirstDatabase reads its static
        // slot.
        database = instance.getFirstDatabase();
    }

    /**
     * This updates an existing entry or inserts a new one
     *
     * @param credentialType table name
     * @param record to update
     * @throws StorageException if an error occurs during update
     */
    public void updateEntry(String credentialType, DataRecord record) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Same upsert as updateRecord, taking the id from the record's name and the blob
                // from its data.
                updateRow(credentialType, record.getName(), record.getData());
            } catch (StorageException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public void attachReadableDatabase(final DatabaseHelper instance) {
        // Uses the third helper, which still returns a writable connection.
        database = instance.getThirdDatabase();
    }

    public void insertRecord(final String credentialType, final RangeRecord record) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // id is left out so SQLite assigns the next rowid, normally one above the largest
                // id, so ascending id roughly follows insertion order for markRecords.
                final String query = "INSERT INTO '"
                        + credentialType + "' (record, val4) VALUES(?, ?)";

                final SQLiteStatement statement = database.compileStatement(query);
                statement.bindBlob(1, record.getData());
                statement.bindLong(2, record.getEnd());

                long result = statement.executeInsert();
                // executeInsert returns -1 when no row was inserted.
                if (result == -1) {
                    throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while inserting data"));
                }
            }
            catch (Exception ex) {
                throw new StorageException(toStoreException(ex));
            }
        }
    }

    public long insertEntry(String credentialType, Credential record) throws StorageException {
        throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    public void setRecordValue(String credentialType, long val0) throws StorageException {
        throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    public void attachAuxDatabase(final DatabaseHelper instance) {
        // Uses the second helper; this method is not part of RecordStore, so it needs the concrete
        // type.
        database = instance.getSecondDatabase();
    }

    private void ensureOpen() throws StorageException {
        // Only checks that a database was attached, not that it is still open.
        if (database == null) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unable to open database"));
        }
    }

    private ErrorInfo toStoreException(Exception ex) {

        // Every failure maps to GENERAL_ERROR with the cause kept, except a full disk, which
        // becomes DEVICE_STORAGE_FULL so callers can tell it apart.
        ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error", ex);

        if (ex instanceof SQLiteFullException) {
            error = ErrorFactory.createError(SdkResult.DEVICE_STORAGE_FULL, "Disk full", ex);
        }

        return error;
    }

    private Cursor queryAllRecords(String credentialType) throws StorageException {
        if (database == null) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unable to open database"));
        }

        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(credentialType);

        // The builder copies this string into the SELECT list, so it names two columns.
        final String[] columns = {"id, record"};

        return builder.query(database, columns, null, null, null, null, "id DESC");
    }

    private Cursor queryRecordsById(String credentialType, String id) throws StorageException {

        if (database == null) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unable to open database"));
        }

        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(credentialType);

        if (id != null) {
            // appendWhereEscapeString writes the id as a quoted literal with quotes doubled, so
            // O'Neil becomes id='O''Neil'. With a null id no filter is added.
            builder.appendWhere("id=");
            builder.appendWhereEscapeString(id);
        }

        final String[] columns = {"record"};

        return builder.query(database, columns, null, null, null, null, "id DESC");
    }

    private void insertRow(String credentialType, String id, byte[] record) throws StorageException {

        if (database == null) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unable to open database"));
        }

        try {
            final String query = "INSERT INTO '"
                    + credentialType + "' (id, record) VALUES(?, ?)";

            final SQLiteStatement statement = database.compileStatement(query);
            statement.bindString(1, id);
            statement.bindBlob(2, record);

            long result = statement.executeInsert();
            if (result == -1) {
                throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while inserting data"));
            }

        } catch (Exception ex) {
            throw new StorageException(toStoreException(ex));
        }
    }

    private void updateRow(String credentialType, String id, byte[] record) throws StorageException {

        if (database == null) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unable to open database"));
        }

        try {
            final String query = "UPDATE '"
                    + credentialType + "' SET record=? WHERE id=?";

            final SQLiteStatement statement = database.compileStatement(query);
            statement.bindBlob(1, record);
            statement.bindString(2, id);

            // UPDATE runs first and INSERT only when no row matched the id, which gives an upsert.
            // SQLite counts a matched row even if the blob is unchanged, so rewriting the same
            // data does not lead to a duplicate insert. Both statements run under the caller's
            // lock, so no other locked call can slip between them.
            final int count = statement.executeUpdateDelete();
            if (count <= 0) {
                insertRow(credentialType, id, record);
            }

        } catch (StorageException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new StorageException(toStoreException(ex));
        }
    }

    private void deleteRow(String credentialType, String id) throws StorageException {

        if (database == null) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unable to open database"));
        }

        try {
            final String query = "DELETE FROM '"
                    + credentialType + "' WHERE id=?";

            final SQLiteStatement statement = database.compileStatement(query);
            statement.bindString(1, id);

            final int count = statement.executeUpdateDelete();
            // Zero deleted rows means the id was absent, which is reported as an error.
            if (count <= 0) {
                throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while removing data"));
            }

        } catch (Exception ex) {
            throw new StorageException(toStoreException(ex));
        }
    }
}
