/*
 * Declares table and record operations on an SQLiteDatabase given through setDatabase. It covers
 * transactions, table and index creation or removal, record reads and writes keyed by ApduBuffer
 * ids or hex strings, raw SQL, and attaching other databases. setDatabase and getDatabasePath are
 * the only methods that do not declare StorageException.
 */
package com.telmerex.mobile.sdk.storage4;

import android.database.sqlite.SQLiteDatabase;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.storage.CardEntry;
import com.telmerex.mobile.sdk.storage.PlainEntry;
import com.telmerex.mobile.sdk.storage.StorageException;

import java.util.List;

public interface RecordStore {


    void setDatabase(SQLiteDatabase writableDatabase);

    void beginTransaction() throws StorageException;

    void endTransaction() throws StorageException;

    void commitTransaction() throws StorageException;

    boolean tableExists(String tableName) throws StorageException;

    void clearTable(String tableName) throws StorageException;

    PlainEntry readRecordAt(String table, int index) throws StorageException;

    List listRecordIds(String uidStr) throws StorageException;

    List listMainRecordIds(String uidStr) throws StorageException;

    void dropTable(String tableName) throws StorageException;

    void createTable(String tableName) throws StorageException;

    void createIndex(String tableName, String indexName, String indexDef) throws StorageException;


    String getDatabasePath();

    void deleteRecord(String table, ApduBuffer id) throws StorageException;

    void updateRecord(String table, CardEntry record) throws StorageException;

    void saveRecord(String table, CardEntry record) throws StorageException;

    /**
     * The only write method that returns a value, a long.
     */
    long insertRecord(String table, ApduBuffer id, ApduBuffer data) throws StorageException;


    /**
     * Looks up by a hex-string id and returns a PlainEntry, whereas loadRecordEntry takes an
     * ApduBuffer id and returns a CardEntry.
     */
    PlainEntry findRecord(String table, String idHex) throws StorageException;


    CardEntry loadRecordEntry(String table, ApduBuffer id) throws StorageException;



    void upsertRecord(String table, ApduCommand2 record) throws StorageException;

    void enableAutoVacuum() throws StorageException;

    void purgeMarked(String table) throws StorageException;

    void disableBusyTimeout() throws StorageException;

    void execSql(String sql) throws StorageException;

    /**
     * Takes the old and new ids as hex strings, plus a separate id string.
     */
    void renameRecordId(String table, String oldIdHex, String newIdHex, String id) throws StorageException;

    /**
     * The dbname given here is the one detachDatabase later takes.
     */
    void attachDatabase(String path, String dbname) throws StorageException;

    void detachDatabase(String dbname) throws StorageException;

    void createBasicTable(String dbname) throws StorageException;
}
