/*
 * Stores and reads rows in SQLite tables that all share one generic layout: an integer id, text
 * columns val0 and val1, integer columns val2 to val4 and blob columns val5 to val7. Each public
 * operation synchronizes on the lock given to the constructor and checks through ensureOpen that a
 * handle was attached. It then runs its SQL and turns any exception into a StorageException via
 * toStorageError, so a full disk surfaces as DEVICE_STORAGE_FULL and anything else as
 * GENERAL_ERROR. Rows pass through a flag cycle: markRecords sets val2=1, loadPendingRecords reads
 * the flagged rows and deleteMarkedRecords removes them. Most private helpers neither lock nor
 * check the handle and rely on their public caller for both.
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

public class SqliteFileStore implements RecordStore {

    /**
     * Monitor shared with whatever code passed it in. Every public method that touches the
     * database synchronizes on it, so those calls serialize with any other code that locks the
     * same object. Java monitors are reentrant, which lets findFileRecord and countRows lock it
     * again while a public caller already holds it.
     */
    private final Object lock;
    /**
     * Null until attachWritableDatabase or attachReadableDatabase runs, and ensureOpen rejects
     * every operation before then. Each attach replaces the handle, so the most recent attach
     * decides which of the helper's databases later calls use.
     */
    private SQLiteDatabase database;

    public SqliteFileStore(Object lock) {
        this.lock = lock;
    }

    @Override
    public void createTable(String tableName) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // id INTEGER PRIMARY KEY aliases the rowid, so inserts that omit id get the next
                // rowid. val2 to val4 default to 0, so a new row starts unflagged with val3 = 0.
                String sql = "CREATE TABLE '" + tableName + "' (";
                sql += "id INTEGER PRIMARY KEY, ";
                sql += "val0 TEXT DEFAULT NULL, ";
                sql += "val1 TEXT DEFAULT NULL, ";
                sql += "val2 INTEGER DEFAULT 0, ";
                sql += "val3 INTEGER DEFAULT 0, ";
                sql += "val4 INTEGER DEFAULT 0, ";
                sql += "val5 BLOB DEFAULT NULL, ";
                sql += "val6 BLOB DEFAULT NULL, ";
                sql += "val7 BLOB DEFAULT NULL)";

                // compileStatement(...).execute() runs one statement that returns no rows.
                // Creating a table that already exists throws, and that failure is wrapped below.
                database.compileStatement(sql).execute();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void createIndex(String tableName, String indexName, String columnName) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // The index name gets the table name as a prefix. For example, table "msgs" and
                // index "pos" on column "val3" produce "CREATE INDEX msgs_pos on msgs (val3)".
                // Names here are not quoted, unlike the other statements.
                String sql = "CREATE INDEX ";
                sql += tableName + "_";
                sql += indexName + " on ";
                sql += tableName + " (";
                sql += columnName + ")";

                database.compileStatement(sql).execute();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void dropTable(String tableName) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // There is no IF EXISTS, so dropping a missing table throws and comes back as a
                // StorageException.
                String sql = "DROP TABLE '" + tableName + "'";

                database.compileStatement(sql).execute();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public boolean tableExists(String tableName) throws StorageException {
        Cursor cursor = null;

        synchronized (lock) {
            try {
                ensureOpen();

                // sqlite_master holds one row per table, index, view and trigger, and each row's
                // tbl_name is the table it belongs to. DISTINCT folds a table and its indexes into
                // one row, so any row at all means the name is in use.
                String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

                // The name is bound through ?, so it is compared as text. String.valueOf turns a
                // null name into the text "null".
                cursor = database.rawQuery(sql, new String[]{String.valueOf(tableName)});
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Reached only when the query matched no row.
            return false;
        }
    }

    @Override
    public void enableAutoVacuum() throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Sets auto_vacuum to FULL. In SQLite this only takes effect on a database that
                // has no tables yet, or after a VACUUM, so it belongs right after the database
                // file is created.
                String sql = "PRAGMA auto_vacuum = '1';";

                database.compileStatement(sql).execute();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void beginTransaction() throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Starts an IMMEDIATE transaction. Every begin must be paired with
                // commitTransaction or rollbackTransaction on the same thread, because Android
                // ties transactions to the thread that opened them.
                database.beginTransactionNonExclusive();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void commitTransaction() throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Marking the transaction successful before ending it is what makes the end
                // commit. Inside nested transactions, the outermost end commits only if every
                // inner level was marked successful.
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void rollbackTransaction() throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Ending without setTransactionSuccessful discards the changes. Inside a nested
                // transaction it also forces the outer transaction to roll back.
                database.endTransaction();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void attachWritableDatabase(DatabaseHelper helper) {
        // Takes no lock and does no null check. The handle is replaced even if another thread is
        // using the current one.
        database = helper.getFirstDatabase();
    }

    @Override
    public void attachReadableDatabase(DatabaseHelper helper) {
        database = helper.getThirdDatabase();
    }

    // Inserts an empty row and returns its row id.
    @Override
    public long getTableSize(String tableName) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // insertRecord reports its own failures as a GENERAL_ERROR StorageException. The
                // catch here wraps that again, so callers see it as the cause of a generic error.
                return insertRecord(tableName);
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public int countRecords(String tableName) throws StorageException {
        Cursor cursor = null;

        synchronized (lock) {
            try {
                ensureOpen();

                // countRows returns a single row whose only column is aliased COUNT. Because id is
                // the primary key and is never null, COUNT(id) counts every row, and an empty
                // table gives 0.
                cursor = countRows(tableName);
                cursor.moveToFirst();

                // The lookup uses the alias given in countRows. Renaming either one without the
                // other makes getColumnIndex return -1.
                int recordCount = cursor.getInt(cursor.getColumnIndex("COUNT"));
                return recordCount;
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public List loadValues(String tableName) throws StorageException {
        // Collects val3 for every row in ascending id order. An empty table returns an empty list
        // rather than null.
        List list = new ArrayList<Integer>();

        Cursor cursor = null;
        synchronized (lock) {
            try {
                ensureOpen();

                // The third argument becomes the ORDER BY clause, so values come back in id order.
                // For example, rows with ids 2, 5 and 9 give their val3 values in that order.
                cursor = queryTableOrdered(tableName, new String[]{"val3"}, "id ASC");

                if (cursor.getCount() > 0) {
                    int columnValue3 = cursor.getColumnIndex("val3");
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        // val3 holds 0 after insertRecord(String), or the end value written by
                        // insertRecord(tableName, RangeRecord).
                        int value3 = cursor.getInt(columnValue3);

                        list.add(value3);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }
    }

    @Override
    public SimpleRecord loadRecordAt(String tableName, int position) throws StorageException {
        Cursor cursor = null;
        synchronized (lock) {
            try {
                ensureOpen();

                // The single string "id, val5, val6" goes straight into the select list, so the
                // query yields three columns. position is matched against id, not used as a row
                // offset: position 5 selects the row whose id is 5.
                cursor = queryById(tableName, position, new String[]{"id, val5, val6"});

                int count = cursor.getCount();

                // This exception is raised inside the try, so the catch below wraps it again and
                // callers receive GENERAL_ERROR with this error as the cause.
                if (count > 1) {
                    throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while loading record, more found as expected, count:" + count));
                } else if (count == 1) {
                    cursor.moveToFirst();

                    int columnId = cursor.getColumnIndex("id");

                    int columnData = cursor.getColumnIndex("val5");
                    int columnExtra = cursor.getColumnIndex("val6");

                    long id = cursor.getLong(columnId);

                    byte[] data = cursor.getBlob(columnData);
                    byte[] extra = cursor.getBlob(columnExtra);

                    return new SimpleRecord(id, data, extra);
                }
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // If no row has that id, the method returns null rather than throwing.
            return null;
        }
    }

    @Override
    public ArrayList loadRecords(String tableName) throws StorageException {
        ArrayList list = new ArrayList<DataRecord>();
        Cursor cursor = null;

        synchronized (lock) {
            try {
                ensureOpen();

                // No WHERE and no ORDER BY are given, so every row is returned in whatever order
                // SQLite produces.
                cursor = queryTable(tableName, new String[]{"id, val0, val1, val5, val6"});

                if (cursor.getCount() > 0) {
                    int columnId = cursor.getColumnIndex("id");
                    int columnName = cursor.getColumnIndex("val0");
                    int columnGroup = cursor.getColumnIndex("val1");
                    int columnData = cursor.getColumnIndex("val5");
                    int columnKeyBox = cursor.getColumnIndex("val6");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int id = cursor.getInt(columnId);

                        String name = cursor.getString(columnName);
                        String group = cursor.getString(columnGroup);
                        byte[] data = cursor.getBlob(columnData);
                        byte[] keyBox = cursor.getBlob(columnKeyBox);

                        // insertFile writes its 'FILE' or 'DEF' marker into val0 and the file or
                        // definition name into val1. Those two values are passed to DataRecord in
                        // that order.
                        list.add(new DataRecord(id, data, name, group, keyBox));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }
    }

    @Override
    public List loadPendingRecords(String tableName) throws StorageException {
        ArrayList list = new ArrayList<RangeRecord>();
        Cursor cursor = null;

        synchronized (lock) {
            try {
                ensureOpen();

                // Selects only rows flagged by markRecords. No sort order is given.
                cursor = queryWhere(tableName, new String[]{"id, val3, val5, val6"}, "val2=1");

                if (cursor.getCount() > 0) {
                    int columnId = cursor.getColumnIndex("id");
                    int columnPosition = cursor.getColumnIndex("val3");
                    int columnData = cursor.getColumnIndex("val5");
                    int columnKeyBox = cursor.getColumnIndex("val6");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long id = cursor.getLong(columnId);
                        // val3 carries the value insertRecord(tableName, RangeRecord) stored from
                        // getEnd().
                        long position = cursor.getLong(columnPosition);
                        byte[] data = cursor.getBlob(columnData);
                        byte[] keyBox = cursor.getBlob(columnKeyBox);

                        list.add(new RangeRecord(id, position, data, keyBox));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }
    }

    @Override
    public SimpleRecord loadRecord(String tableName, String uuid) throws StorageException {
        throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Not Implemented in V2.4"));
    }

    @Override
    public void insertRecord(String tableName, RangeRecord record) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Updates an existing row and never adds one. record.getStart() selects the row by
                // id, and record.getEnd() is written to val3. For example, start 12 and end 40 set
                // val3 = 40 and the two blobs on row 12.
                String sql = "UPDATE '" + tableName + "' SET val3=?, val5=?, val6=? WHERE id=?";

                SQLiteStatement compileStatement = database.compileStatement(sql);
                compileStatement.bindLong(1, record.getEnd());
                compileStatement.bindBlob(2, record.getData());
                compileStatement.bindBlob(3, record.getExtra());
                compileStatement.bindLong(4, record.getStart());

                long changed = compileStatement.executeUpdateDelete();
                // Zero changed rows means no row has the start id. The thrown error is wrapped
                // again by the catch below.
                if (changed <= 0) {
                    throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while storing lc message"));
                }
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void deleteRecord(String tableName, String uuid) throws StorageException {
        throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Not Implemented in V2.4"));
    }

    @Override
    public long insertEntry(String tableName, Credential credential) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // A null credential is rejected only after the handle check, so a missing database
                // is reported first.
                if (credential == null) {
                    throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "SDK file is null"));
                }

                // Looks up a row whose id equals credential.getFileId(). If one exists, its id is
                // returned and the row is left untouched. Otherwise insertFile adds a row and its
                // new rowid is returned.
                DataRecord record = findFileRecord(tableName, credential);
                if (record == null) {
                    return insertFile(tableName, credential);
                } else {
                    return record.getHandle();
                }

            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public int deleteMarkedRecords(String tableName) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Deletes every row flagged val2=1 and returns how many were removed, or 0 if none
                // were flagged.
                String sql = "DELETE FROM '" + tableName + "' where val2=1";

                SQLiteStatement compiledStatement = database.compileStatement(sql);
                return compiledStatement.executeUpdateDelete();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void updateEntry(String tableName, DataRecord entry) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Only the two blobs change. val0 and val1, written by insertFile, stay as they
                // were. entry.getHandle() selects the row.
                String sql = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";

                SQLiteStatement compileStatement = database.compileStatement(sql);
                compileStatement.bindBlob(1, entry.getData());
                compileStatement.bindBlob(2, entry.getExtra());
                compileStatement.bindLong(3, entry.getHandle());

                long changed = compileStatement.executeUpdateDelete();
                if (changed <= 0) {
                    throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while storing file"));
                }
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public int markRecords(String tableName, int number) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // The subquery picks the given number of lowest ids. For example, ids 3, 7, 9 and
                // 12 with number 2 flag rows 3 and 7 and return 2. Rows that are already flagged
                // are counted again, and 0 flags nothing.
                String sql = "UPDATE '" + tableName + "' set val2=1 WHERE id IN (select id from '" + tableName + "' ORDER BY id ASC LIMIT ?)";

                SQLiteStatement compileStatement = database.compileStatement(sql);
                compileStatement.bindLong(1, number);
                return compileStatement.executeUpdateDelete();
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    // Deletes the row with the given id.
    @Override
    public void setRecordValue(String tableName, long value) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // deleteById throws when no row has that id, so deleting a missing row ends in a
                // StorageException.
                deleteById(tableName, value);
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    @Override
    public void updateRecord(String tableName, ApduCommand2 record) throws StorageException {
        synchronized (lock) {
            try {
                ensureOpen();

                // Works as an upsert keyed on record.getId(). It first updates the blobs in place,
                // and if no row matched, it inserts a new row with that same explicit id.
                String sql = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";

                SQLiteStatement compileStatement = database.compileStatement(sql);
                compileStatement.bindBlob(1, record.getData());
                compileStatement.bindBlob(2, record.getExtra());
                compileStatement.bindLong(3, record.getId());

                long changed = compileStatement.executeUpdateDelete();
                if (changed <= 0) {
                    // Runs inside the same lock and transaction context as the failed update.
                    insertBlobRecord(tableName, record);
                }

            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
    }

    /**
     * Writes an explicit id, so the new row keeps the caller's id instead of taking the next
     * rowid. Other columns take their defaults, which leaves val2 = 0 (unflagged).
     */
    private void insertBlobRecord(String tableName, ApduCommand2 record) throws StorageException {
        try {
            String sql = "INSERT INTO '" + tableName + "' (id, val5, val6) VALUES(?, ?, ?)";

            SQLiteStatement compileStatement = database.compileStatement(sql);
            compileStatement.bindLong(1, record.getId());
            compileStatement.bindBlob(2, record.getData());
            compileStatement.bindBlob(3, record.getExtra());

            long insert = compileStatement.executeInsert();
            if (insert == -1) {
                throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while inserting data"));
            }

        } catch (Exception e) {
            throw new StorageException(toStorageError(e));
        }

    }

    /**
     * Takes the lock again, which is harmless because monitors are reentrant. It also repeats the
     * handle check, so it is safe to call on its own.
     */
    private DataRecord findFileRecord(String tableName, Credential credential) throws StorageException {
        synchronized (lock) {
            Cursor cursor = null;

            try {
                ensureOpen();

                // The credential's file id is used directly as the row id to look up.
                long fileId = credential.getFileId();
                cursor = queryById(tableName, fileId, new String[]{"id, val0, val1, val5, val6"});
                int count = cursor.getCount();
                if (count > 1) {
                    throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while reading file"));
                } else if (count == 1) {
                    cursor.moveToFirst();

                    int columnId = cursor.getColumnIndex("id");

                    int columnName = cursor.getColumnIndex("val0");
                    int columnGroup = cursor.getColumnIndex("val1");

                    int columnData = cursor.getColumnIndex("val5");
                    int columnKeyBox = cursor.getColumnIndex("val6");


                    int id = cursor.getInt(columnId);

                    String name = cursor.getString(columnName);
                    String group = cursor.getString(columnGroup);

                    byte[] data = cursor.getBlob(columnData);
                    byte[] keyBox = cursor.getBlob(columnKeyBox);

                    return new DataRecord(id, data, name, group, keyBox);
                }
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }
    }

    /**
     * Neither locks nor checks the handle. Every failure, including a full disk, is replaced by
     * the same GENERAL_ERROR with no cause attached.
     */
    private long insertFile(String tableName, Credential credential) throws StorageException {
        try {
            String sql;
            SQLiteStatement compileStatement;
            if (credential.isFile()) {
                // The kind marker is a literal in the SQL, and only the name is bound. An id is
                // not given, so the row receives the next rowid.
                sql = "INSERT INTO " + tableName + " (val0, val1) VALUES('FILE', ?)";
                compileStatement = database.compileStatement(sql);
                compileStatement.bindString(1, credential.getFileName());
            } else {
                sql = "INSERT INTO " + tableName + " (val0, val1) VALUES('DEF', ?)";
                compileStatement = database.compileStatement(sql);
                compileStatement.bindString(1, credential.getDefinitionName());
            }

            // executeInsert returns the new rowid, or -1 if the row was not inserted.
            long insert = compileStatement.executeInsert();
            if (insert == -1) {
                throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while inserting data"));
            }
            return insert;
        } catch (Exception e) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while inserting data"));
        }
    }

    private long insertRecord(String tableName) throws StorageException {
        try {
            // The explicit zeros match the column defaults, so the new row is unflagged with val3
            // = 0.
            String sql = "INSERT INTO " + tableName + " (val2, val3) VALUES(0, 0)";

            SQLiteStatement compileStatement = database.compileStatement(sql);
            long rowId = compileStatement.executeInsert();
            if (rowId == -1) {
                throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while inserting data"));
            }

            return rowId;
        } catch (Exception e) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while inserting data"));
        }
    }

    private void deleteById(String tableName, long recordId) throws StorageException {
        try {
            String deleteTelmerexFileSql = "DELETE FROM '" + tableName + "' WHERE id=?";
            SQLiteStatement compileStatement = database.compileStatement(deleteTelmerexFileSql);
            compileStatement.bindLong(1, recordId);
            long rowsDeleted = compileStatement.executeUpdateDelete();
            // Zero deleted rows means the id was absent, which is reported as an error rather than
            // ignored.
            if (rowsDeleted <= 0) {
                throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while removing data"));
            }

        } catch (Exception e) {
            throw new StorageException(toStorageError(e));
        }
    }

    /**
     * condition is used as a raw WHERE clause with no bind arguments.
     */
    private Cursor queryWhere(String tableName, String[] columns, String condition) throws StorageException {
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            return queryBuilder.query(database, columns, condition, null, null, null, null);
        } catch (Exception e) {
            throw new StorageException(toStorageError(e));
        }
    }

    /**
     * The caller must close the returned cursor. countRecords does so in its finally block.
     */
    private Cursor countRows(String tableName) throws StorageException {
        Cursor cursor;
        synchronized (lock) {
            try {
                String sql = "SELECT COUNT(id) as COUNT from " + tableName;
                cursor = database.rawQuery(sql, null);
            } catch (Exception e) {
                throw new StorageException(toStorageError(e));
            }
        }
        return cursor;
    }

    private Cursor queryTable(String tableName, String[] columns) throws StorageException {
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            return queryBuilder.query(database, columns, null, null, null, null, null);
        } catch (Exception e) {
            throw new StorageException(toStorageError(e));
        }
    }

    /**
     * The last argument of query is the ORDER BY clause, so the string passed as condition acts as
     * the sort order, not a filter.
     */
    private Cursor queryTableOrdered(String tableName, String[] columns, String condition) throws StorageException {
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            return queryBuilder.query(database, columns, null, null, null, null, condition);
        } catch (Exception e) {
            throw new StorageException(toStorageError(e));
        }
    }

    private Cursor queryById(String tableName, long recordId, String[] columns) throws StorageException {
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            // The id is bound as text. Because id has integer affinity, SQLite converts "5" for
            // the comparison, so it matches the row with id 5.
            return queryBuilder.query(database, columns, "id=?", new String[]{String.valueOf(recordId)}, null, null, null);
        } catch (Exception e) {
            throw new StorageException(toStorageError(e));
        }
    }

    /**
     * Checks only that a handle has been attached, not that the database behind it is still open.
     */
    private void ensureOpen() throws StorageException {
        if (database == null) {
            throw new StorageException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unable to open database"));
        }
    }

    private ErrorInfo toStorageError(Exception e) {
        // Every exception, including a StorageException thrown inside a try block, becomes the
        // cause of a new error. Only SQLiteFullException is reported as DEVICE_STORAGE_FULL.
        ErrorInfo errorInfo = ErrorFactory.createErrorWithCause(SdkResult.GENERAL_ERROR, "Error", e);
        if (e instanceof SQLiteFullException) {
            errorInfo = ErrorFactory.createErrorWithCause(SdkResult.DEVICE_STORAGE_FULL, "Disk full", e);
        }

        return errorInfo;
    }
}
