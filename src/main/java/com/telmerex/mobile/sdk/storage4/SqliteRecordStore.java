/*
 * Stores byte records keyed by a text id in SQLite tables through Android's SQLiteDatabase,
 * covering schema creation, transactions, attaching databases, soft deletion and reads that return
 * PlainEntry or CardEntry. The database handle is injected with setDatabase, and most operations
 * call checkOpen first so a missing handle becomes a StorageException. Nearly every database call
 * runs inside synchronized on a lock object passed to the constructor, so it is serialized with
 * any other code holding the same object. Deletion has two phases: deleteRecord sets val4=1 on a
 * record and on the rows naming it as mainfile, and purgeMarked later removes every flagged row.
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

public class SqliteRecordStore implements RecordStore {
    /**
     * Null until setDatabase is called; checkOpen and queryRecords reject calls while it is null.
     */
    private SQLiteDatabase database;
    /**
     * Supplied by the caller, so any other code that synchronizes on the same object is serialized
     * with this store's reads and writes.
     */
    private final Object lock;

    public SqliteRecordStore(Object lock) {
        this.lock = lock;
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Builds SELECT columns FROM table, filtered by id only when id is non-null, so a null id
     * returns every row. The caller owns the returned cursor and must close it.
     */
    private Cursor queryRecords(String table, String id, String[] columns) throws StorageException {
        if (this.database == null) {
            throw new StorageException("Unable to open database");
        }
        SQLiteQueryBuilder sQLiteQueryBuilder = new SQLiteQueryBuilder();
        sQLiteQueryBuilder.setTables(table);
        if (id != null) {
            sQLiteQueryBuilder.appendWhere("id=");
            // appendWhereEscapeString quotes and escapes the value, so id abc yields the clause
            // id='abc' even if the id contains quotes.
            sQLiteQueryBuilder.appendWhereEscapeString(id);
        }
        return sQLiteQueryBuilder.query(this.database, columns, null, null, null, null, null);
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void beginTransaction() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            // Must be paired with commitTransaction or endTransaction on the same thread, or the
            // database stays inside the open transaction.
            this.database.beginTransactionNonExclusive();
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public String getDatabasePath() {
        // Reads the field once into a local so the null check and getPath use the same reference;
        // an unset database yields an empty string instead of an exception.
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase != null) {
            return sQLiteDatabase.getPath();
        }
        return "";
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void commitTransaction() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            // The success mark must come before endTransaction; without it Android's
            // endTransaction rolls the transaction back.
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void clearTable(String table) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                // Removes every row but keeps the table, its schema and its indexes.
                this.database.compileStatement("DELETE FROM '" + table + "'").execute();
            } catch (Exception e) {
                throw new StorageException("Error while deleting data", e);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void endTransaction() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            // Ends without the success mark, so Android rolls back the work done since
            // beginTransaction.
            this.database.endTransaction();
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void renameRecordId(String ignored, String table, String oldId, String newId) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement compileStatement = this.database.compileStatement("UPDATE " + table + " SET id=? where id=?");
                compileStatement.bindString(1, newId);
                compileStatement.bindString(2, oldId);
                // executeUpdateDelete returns the number of changed rows, so an oldId with no
                // match gives zero and passes silently; this StorageException is caught by the
                // block below and wrapped again.
                if (compileStatement.executeUpdateDelete() == -1) {
                    throw new StorageException("Error while updating data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void createIndex(String table, String indexName, String column) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                // The index is named from table and indexName joined by an underscore, e.g. table
                // cards, indexName main and column mainfile give CREATE INDEX cards_main ON
                // cards(mainfile); running it twice fails because the name already exists.
                this.database.compileStatement("CREATE INDEX " + table + "_" + indexName + " ON " + table + "(" + column + ")").execute();
            } catch (Exception e) {
                throw new StorageException("Error while create index", e);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void enableAutoVacuum() throws StorageException {
        SQLiteStatement sQLiteStatement;
        synchronized (this.lock) {
            sQLiteStatement = null;
            try {
                try {
                    checkOpen();
                    // In SQLite, auto_vacuum 1 is FULL mode, and a change made after tables exist
                    // only takes effect on an existing database after a VACUUM.
                    sQLiteStatement = this.database.compileStatement("PRAGMA auto_vacuum = '1';");
                    sQLiteStatement.execute();
                } catch (Exception e) {
                    throw new StorageException("unable to set auto_vacuum", e);
                }
            } finally {
                if (sQLiteStatement != null) {
                    // Closed in finally so the compiled statement is released whether execute
                    // succeeds or throws.
                    sQLiteStatement.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void execSql(String sql) throws StorageException {
        SQLiteStatement sQLiteStatement;
        synchronized (this.lock) {
            sQLiteStatement = null;
            try {
                try {
                    checkOpen();
                    sQLiteStatement = this.database.compileStatement(sql);
                    sQLiteStatement.execute();
                } catch (Exception e) {
                    throw new StorageException("unable to migrate data", e);
                }
            } finally {
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void createBasicTable(String table) throws StorageException {
        SQLiteStatement sQLiteStatement;
        synchronized (this.lock) {
            sQLiteStatement = null;
            try {
                try {
                    checkOpen();
                    // This layout has no val4 or mainfile columns, which markDeleted,
                    // deleteMarkedRecords, saveRecord, listMainRecordIds and loadRecordEntry all
                    // reference, so those need tables made by createTable.
                    sQLiteStatement = this.database.compileStatement("CREATE TABLE '" + table + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)");
                    sQLiteStatement.execute();
                } catch (Exception e) {
                    throw new StorageException("error while create database table", e);
                }
            } finally {
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void createTable(String table) throws StorageException {
        SQLiteStatement sQLiteStatement;
        synchronized (this.lock) {
            sQLiteStatement = null;
            try {
                try {
                    checkOpen();
                    // Adds val4, defaulting to 0 and set to 1 by markDeleted, and mainfile,
                    // defaulting to NULL and filled by saveRecord with the id of the record's main
                    // file.
                    sQLiteStatement = this.database.compileStatement("CREATE TABLE '" + table + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , val4 INTEGER DEFAULT 0, record BLOB, mainfile TEXT DEFAULT NULL)");
                    sQLiteStatement.execute();
                } catch (Exception e) {
                    throw new StorageException("error while create database table", e);
                }
            } finally {
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void purgeMarked(String table) throws StorageException {
        deleteMarkedRecords(table);
    }

    /**
     * Sets only id and record, so the other columns take their defaults (val4 0, mainfile NULL
     * where the table has them); a duplicate id violates the primary key and ends up as a wrapped
     * StorageException.
     */
    private void insertRow(String table, String id, byte[] record) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement compileStatement = this.database.compileStatement("INSERT INTO '" + table + "' (id, record) VALUES(?, ?)");
                compileStatement.bindString(1, id);
                compileStatement.bindBlob(2, record);
                if (compileStatement.executeInsert() == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void upsertRecord(String table, ApduCommand2 apduCommand2) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement compileStatement = this.database.compileStatement("UPDATE '" + table + "' SET record=? WHERE id=?");
                compileStatement.bindBlob(1, apduCommand2.getData());
                compileStatement.bindString(2, apduCommand2.getName());
                if (compileStatement.executeUpdateDelete() <= 0) {
                    // insertRow synchronizes on the same lock again, which is allowed because Java
                    // monitors are reentrant for the holding thread.
                    insertRow(table, apduCommand2.getName(), apduCommand2.getData());
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void updateRecord(String table, CardEntry cardEntry) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement compileStatement = this.database.compileStatement("UPDATE '" + table + "' SET record=? WHERE id=?");
                compileStatement.bindBlob(1, cardEntry.getData());
                compileStatement.bindString(2, cardEntry.getName());
                if (compileStatement.executeUpdateDelete() <= 0) {
                    throw new StorageException("No rows modified");
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void deleteRecord(String table, ApduBuffer apduBuffer) throws StorageException {
        try {
            checkOpen();
            String id = apduBuffer.asString();
            markDeleted(table, id, id);
        } catch (EncodingException e) {
            throw new StorageException(e);
        }
    }

    // Flags the record itself and every record whose main file it is.
    private void markDeleted(String table, String id, String mainFile) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement compileStatement = this.database.compileStatement("UPDATE '" + table + "' SET val4=1 WHERE id=? OR mainfile=?");
                compileStatement.bindString(1, id);
                compileStatement.bindString(2, mainFile);
                // Zero flagged rows throws, so deleting an unknown id fails instead of being a
                // no-op.
                if (compileStatement.executeUpdateDelete() <= 0) {
                    throw new StorageException("Error while mark records as deleted, no records found");
                }
            } catch (Exception e) {
                throw new StorageException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Shared precondition for the public operations; it only checks that a handle was set.
     */
    private void checkOpen() throws StorageException {
        if (this.database == null) {
            throw new StorageException("Unable to open database");
        }
    }

    private void deleteMarkedRecords(String table) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                // Removes only rows flagged with val4=1; unflagged rows and the table itself stay.
                this.database.compileStatement("DELETE FROM '" + table + "' WHERE val4=1").execute();
            } catch (Exception e) {
                throw new StorageException("Error while delete marked records" + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public boolean tableExists(String table) throws StorageException {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                try {
                    checkOpen();
                    // Index rows in sqlite_master also carry their table's tbl_name, so DISTINCT
                    // collapses a table and its indexes to one row; the name is bound as a
                    // parameter.
                    cursor = this.database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
                    if (cursor != null && cursor.getCount() > 0) {
                        return true;
                    }
                } catch (Exception e) {
                    throw new StorageException("error while check if database table is existing", e);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void attachDatabase(String path, String alias) throws StorageException {
        SQLiteStatement sQLiteStatement;
        synchronized (this.lock) {
            sQLiteStatement = null;
            try {
                try {
                    checkOpen();
                    // SQLite refuses ATTACH inside an open transaction, so this fails if
                    // beginTransaction is pending, and the error is wrapped.
                    sQLiteStatement = this.database.compileStatement("ATTACH DATABASE '" + path + "' AS " + alias);
                    sQLiteStatement.execute();
                } catch (Exception e) {
                    throw new StorageException("unable to attach database", e);
                }
            } finally {
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void detachDatabase(String alias) throws StorageException {
        SQLiteStatement sQLiteStatement;
        synchronized (this.lock) {
            sQLiteStatement = null;
            try {
                try {
                    checkOpen();
                    // Like ATTACH, SQLite refuses DETACH while a transaction is open.
                    sQLiteStatement = this.database.compileStatement("DETACH DATABASE " + alias);
                    sQLiteStatement.execute();
                } catch (Exception e) {
                    throw new StorageException("unable to detach database", e);
                }
            } finally {
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void dropTable(String table) throws StorageException {
        SQLiteStatement sQLiteStatement;
        synchronized (this.lock) {
            sQLiteStatement = null;
            try {
                try {
                    checkOpen();
                    // Removes the table and its indexes; a table that does not exist makes execute
                    // throw, which is wrapped.
                    sQLiteStatement = this.database.compileStatement("DROP TABLE '" + table + "'");
                    sQLiteStatement.execute();
                } catch (Exception e) {
                    throw new StorageException("error while create database table", e);
                }
            } finally {
                if (sQLiteStatement != null) {
                    sQLiteStatement.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public List listMainRecordIds(String table) throws StorageException {
        ArrayList arrayList;
        synchronized (this.lock) {
            arrayList = new ArrayList();
            Cursor cursor = null;
            try {
                try {
                    checkOpen();
                    SQLiteQueryBuilder sQLiteQueryBuilder = new SQLiteQueryBuilder();
                    sQLiteQueryBuilder.setTables(table);
                    sQLiteQueryBuilder.appendWhere("id=mainfile");
                    cursor = sQLiteQueryBuilder.query(this.database, new String[]{"id"}, null, null, null, null, null);
                    // The count check skips the loop for an empty result; the caller then gets an
                    // empty list rather than null.
                    if (cursor.getCount() > 0) {
                        int columnIndex = cursor.getColumnIndex("id");
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            arrayList.add(cursor.getString(columnIndex));
                        }
                    }
                } catch (Exception e) {
                    throw new StorageException("Error while loading records", e);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return arrayList;
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public List listRecordIds(String table) throws StorageException {
        ArrayList arrayList;
        synchronized (this.lock) {
            arrayList = new ArrayList();
            Cursor cursor = null;
            try {
                try {
                    checkOpen();
                    SQLiteQueryBuilder sQLiteQueryBuilder = new SQLiteQueryBuilder();
                    sQLiteQueryBuilder.setTables(table);
                    cursor = sQLiteQueryBuilder.query(this.database, new String[]{"id"}, null, null, null, null, null);
                    if (cursor.getCount() > 0) {
                        int columnIndex = cursor.getColumnIndex("id");
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            arrayList.add(cursor.getString(columnIndex));
                        }
                    }
                } catch (Exception e) {
                    throw new StorageException("Error while loading records", e);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return arrayList;
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public long insertRecord(String table, ApduBuffer id, ApduBuffer data) throws StorageException {
        throw new StorageException("Not Implemented in V2.3");
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void saveRecord(String table, CardEntry cardEntry) throws StorageException {
        try {
            String id = cardEntry.getName();
            String mainFileId = cardEntry.getKey().asString();
            synchronized (this.lock) {
                try {
                    checkOpen();
                    // INSERT OR REPLACE removes a conflicting row and inserts a fresh one, so a
                    // resave resets val4 to 0 and clears a pending deletion flag on that id.
                    SQLiteStatement compileStatement = this.database.compileStatement("INSERT OR REPLACE INTO " + table + " (id, record, mainfile) VALUES(?, ?, ?)");
                    compileStatement.bindString(1, id);
                    compileStatement.bindBlob(2, cardEntry.getData());
                    compileStatement.bindString(3, mainFileId);
                    if (compileStatement.executeInsert() == -1) {
                        throw new StorageException("Error while inserting data");
                    }
                } catch (Exception e) {
                    throw new StorageException("Error while inserting data", e);
                }
            }
        } catch (EncodingException e2) {
            throw new StorageException(e2);
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public PlainEntry findRecord(String table, String id) throws StorageException {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                try {
                    checkOpen();
                    cursor = queryRecords(table, id, new String[]{"record"});
                    int count = cursor.getCount();
                    // The id column is the primary key in both table layouts, so more than one row
                    // can only come from a query without the id filter.
                    if (count > 1) {
                        throw new StorageException("Error while loading record, more found as expected, count:" + count);
                    }
                    if (count == 1) {
                        cursor.moveToFirst();
                        return new PlainEntry(id, cursor.getBlob(cursor.getColumnIndex("record")));
                    }
                    return null;
                } catch (Exception e) {
                    throw new StorageException("Error while loading record");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public PlainEntry readRecordAt(String table, int index) throws StorageException {
        throw new StorageException("Not Implemented in V2.3");
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public CardEntry loadRecordEntry(String table, ApduBuffer apduBuffer) throws StorageException {
        synchronized (this.lock) {
            Cursor cursor = null;
            ApduBuffer mainFile = null;
            try {
                try {
                    checkOpen();
                    cursor = this.database.rawQuery("SELECT record, mainfile FROM " + table + " WHERE id=?", new String[]{apduBuffer.asString()});
                    int count = cursor.getCount();
                    if (count > 1) {
                        throw new StorageException("Error while loading record, more found as expected, count:" + count);
                    }
                    if (count == 1) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex("record");
                        String mainFileText = cursor.getString(cursor.getColumnIndex("mainfile"));
                        byte[] blob = cursor.getBlob(columnIndex);
                        if (mainFileText != null) {
                            // A NULL mainfile yields a null main file in the entry. Otherwise the
                            // stored text is parsed back with ApduBuffer.fromString.
                            mainFile = ApduBuffer.fromString(mainFileText);
                        }
                        // The given buffer is reused as the entry's id, and the remaining
                        // arguments are fixed values rather than stored data.
                        return new CardEntry(0L, blob, apduBuffer, mainFile, new byte[0]);
                    }
                    return null;
                } catch (Exception e) {
                    throw new StorageException("Error while loading record");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage4.RecordStore
    public void disableBusyTimeout() throws StorageException {
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase == null) {
            throw new StorageException("Unable to disable busy timeout");
        }
        Cursor rawQuery = sQLiteDatabase.rawQuery("PRAGMA busy_timeout = 0;", null);
        if (rawQuery != null) {
            rawQuery.close();
        }
    }
}
