/*
 * Declares the storage operations for credential records kept in one table per credential type:
 * callers pass a table name and record objects and get back records or counts, with failures
 * reported as StorageException. SqliteRecordStore is the SQLite implementation; there a database
 * must be attached before any other call, and a transaction opened with beginTransaction is closed
 * by commitTransaction or rollbackTransaction.
 */
package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.common.ApduCommand2;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.model.DataRecord;
import com.telmerex.mobile.sdk.model.RangeRecord;
import com.telmerex.mobile.sdk.model.SimpleRecord;

import java.util.ArrayList;
import java.util.List;

public interface RecordStore {
    boolean tableExists(String credentialType) throws StorageException;

    void enableAutoVacuum() throws StorageException;

    ArrayList loadRecords(String credentialType) throws StorageException;

    void commitTransaction() throws StorageException;

    SimpleRecord loadRecord(String credentialType, String id) throws StorageException;

    void rollbackTransaction() throws StorageException;

    List loadPendingRecords(String credentialType) throws StorageException;

    /**
     * Flags up to markCount rows for later removal and returns how many were flagged;
     * deleteMarkedRecords then removes the flagged rows.
     */
    int markRecords(String credentialType, int markCount) throws StorageException;

    void dropTable(String credentialType) throws StorageException;

    void createIndex(String credentialType, String indexName,
                     String index) throws StorageException;

    void createTable(String credentialType) throws StorageException;

    long getTableSize(String credentialType) throws StorageException;

    void updateRecord(String credentialType, ApduCommand2 record) throws StorageException;

    int deleteMarkedRecords(String credentialType) throws StorageException;

    void deleteRecord(String credentialType, String id) throws StorageException;

    void beginTransaction() throws StorageException;

    int countRecords(String credentialType) throws StorageException;

    List loadValues(String credentialType) throws StorageException;

    SimpleRecord loadRecordAt(String credentialType, int index) throws StorageException;

    /**
     * The attach methods choose which DatabaseHelper singleton's database later calls use; in
     * SqliteRecordStore the most recent call wins.
     */
    void attachWritableDatabase(DatabaseHelper instance);

    void updateEntry(String credentialType, DataRecord record) throws StorageException;

    void attachReadableDatabase(DatabaseHelper instance);

    void insertRecord(String credentialType, RangeRecord record) throws StorageException;

    long insertEntry(String credentialType, Credential record) throws StorageException;

    void setRecordValue(String credentialType, long val0) throws StorageException;
}
