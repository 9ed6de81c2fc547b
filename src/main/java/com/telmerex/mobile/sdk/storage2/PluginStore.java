/*
 * Persists plugin settings and file records in SQLite-backed RecordStores, routing each read and
 * write through a StoreBackend that names tables and settings, and through a SecureChannel that
 * encrypts records in place while securityEnabled is set. initStores must run first: it picks the
 * backend and store classes by legacyMode and opens the databases; crypto comes from setCrypto and
 * must be set before any encrypted read or write. Settings live in configStore under configLock;
 * file records go through indexStore, dataStore and metaStore, which share nonFileLock and open
 * the same files database through different DatabaseHelper instances. filesStore is the same
 * object as indexStore. Callers drive transactions through the begin, commit and end wrappers.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;

import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.storage.CardEntry;
import com.telmerex.mobile.sdk.storage.FolderException;
import com.telmerex.mobile.sdk.storage.PlainEntry;
import com.telmerex.mobile.sdk.storage4.DatabaseHelper;
import com.telmerex.mobile.sdk.storage4.RecordStore;
import com.telmerex.mobile.sdk.storage4.SqliteRecordStore;
import com.telmerex.mobile.sdk.storage4.SqliteStorage;
import com.telmerex.mobile.sdk.alias.CodecUtil;

import java.util.List;

public class PluginStore {

    /**
     * Chooses name-based lookup in readRecord and the store and backend classes in initStores;
     * only initStores sets it.
     */
    private boolean legacyMode;
    private Context context;

    private RecordStore configStore = null;
    private RecordStore dataStore = null;
    private DatabaseHelper configDatabase;
    private DatabaseHelper filesDatabase;

    private RecordStore indexStore = null;
    private DatabaseHelper filesIndexDatabase;
    private RecordStore filesStore;

    private RecordStore metaStore = null;
    private DatabaseHelper filesMetaDatabase;

    /**
     * Shared by metaStore, indexStore and dataStore while configStore gets configLock, so file
     * operations and setting operations are serialised separately.
     */
    private Object nonFileLock;

    private SecureChannel crypto;
    private Object configLock;

    /**
     * Starts true and nothing in this class reassigns it, so every path that checks it goes
     * through crypto.
     */
    private boolean securityEnabled = true;
    private StoreBackend backend;

    public PluginStore(Context c) {
        context = c;
        nonFileLock = new Object();
        configLock = new Object();
    }

    private byte[] toUtf8Bytes(String in) throws FolderException {
        byte[] bytes;
        try {
            bytes = in.getBytes("UTF-8");
        } catch (Exception e) {
            throw new FolderException(e);
        }
        return bytes;
    }

    private int bytesToInt(byte[] b) throws FolderException {
        int i;
        try {
            i = CodecUtil.toInt(b);
        } catch (Exception e) {
            throw new FolderException(e);
        }
        return i;
    }

    private byte[] intToBytes(int value) throws FolderException {
        byte[] bytes;
        try {
            bytes = CodecUtil.fromInt(value);
        } catch (Exception e) {
            throw new FolderException(e);
        }
        return bytes;
    }

    private String bytesToString(byte[] b) throws FolderException {
        String s;
        try {
            s = new String(b, "UTF-8");
        } catch (Exception e) {
            throw new FolderException(e);
        }
        return s;
    }


    /**
     * The channel works on cmd in place, since no result is used, and writeRecord then stores that
     * same object; validateRecord runs first so the backend sees the record before encryption.
     */
    private void encryptRecord(final ApduCommand2 cmd, int databaseVersionId) throws StoreException {
        try {
            if (securityEnabled) {
                backend.validateRecord(cmd);
                crypto.encrypt(databaseVersionId, cmd);
            }
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }
    /**
     * Encrypted or not, the write always ends in upsertRecord on configStore, whatever table is
     * passed, so this path serves settings only.
     */
    private void writeRecord(StoreBackend.Table table, PlainEntry record, boolean encrypted, int databaseVersionId) throws StoreException {
        try {
            final String tableName = backend.getTableName(table);
            if (encrypted) {
                encryptRecord(record, databaseVersionId);
            }
            configStore.upsertRecord(tableName, record);
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Uses the table id as crypto id; every caller here passes encrypted false, so that id is not
     * used for encryption.
     */
    private void writeEntry(StoreBackend.Table table, PlainEntry record, boolean encrypted) throws StoreException {
        writeRecord(table,
                record,
                encrypted,
                backend.getTableId(table));
    }


    /**
     * With security off the stored bytes come back as they are; otherwise decrypt rewrites cmd in
     * place and the backend may adjust it before getData is read, which is why findFileRecord can
     * ignore the returned array.
     */
    private byte[] decryptRecord(final ApduCommand2 cmd, int dataVersionId) throws StoreException {
        try {
            if (!securityEnabled) {
                return cmd.getData();
            }
            crypto.decrypt(dataVersionId, cmd);
            backend.postProcessRecord(cmd);
            return cmd.getData();
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }


    /**
     * Legacy mode finds the record by the backend's setting name, otherwise by the numeric slot
     * from getSettingVersionSlot. The crypto id must equal the one used at write time, e.g.
     * readDataVersion passes getVersionId(key) just as writeDataVersion did.
     */
    private byte[] readRecord(StoreBackend.Table table, StoreKey key, boolean encrypted, final int databaseVersionId) throws StoreException {
        try {
            final String tableName = backend.getTableName(table);
            PlainEntry entry;
            if (legacyMode) {
                final String settingKey = backend.getSettingKeyName(key);
                entry = configStore.findRecord(tableName, settingKey);
            } else {
                final int id = backend.getSettingVersionSlot(key);
                entry = configStore.readRecordAt(tableName, id);
            }
            return encrypted ?
                    decryptRecord(entry, databaseVersionId) :
                    entry.getData();
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }


    private byte[] readRecordBytes(StoreBackend.Table table, StoreKey key, boolean encrypted) throws StoreException {
        return readRecord(table,
                key,
                encrypted,
                backend.getTableId(table));
    }

    /**
     * Returns the stored bytes without decryption, matching settings written by storeSetting,
     * writeSettingData or writeSettingBytes.
     */
    public byte[] fetchSettingBytes(StoreKey id) throws StoreException {
        return readRecordBytes(StoreBackend.Table.TABLE_PLUGIN_CONFIG, id, false);
    }

    /**
     * Counterpart of writeStringSetting: both use getMagicId(id) as crypto id and securityEnabled
     * as the encrypt flag, and the bytes are decoded as UTF-8.
     */
    public String readSettingString(StoreKey id) throws StoreException {
        try {
            final int databaseVersionId = backend.getMagicId(id);
            return bytesToString(readRecord(StoreBackend.Table.TABLE_PLUGIN_CONFIG,
                    id,
                    securityEnabled,
                    databaseVersionId));
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }


    /**
     * Counterpart of writeDataVersion; with PlainStoreBackend, kDbConfigDataVersion gives crypto
     * id 10, and the decrypted bytes go through CodecUtil.toInt.
     */
    public int readDataVersion(StoreKey id) throws StoreException {
        try {
            final int dataVersionId = backend.getVersionId(id);
            return bytesToInt(readRecord(StoreBackend.Table.TABLE_PLUGIN_CONFIG,
                    id,
                    securityEnabled,
                    dataVersionId));
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Unencrypted read matching writeIntSetting; a value stored by writeDataVersion would come
     * back here without decryption.
     */
    public int readSettingInt(StoreKey id) throws StoreException {
        try {
            return bytesToInt(readRecordBytes(StoreBackend.Table.TABLE_PLUGIN_CONFIG, id, false));
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }


    public byte[] readSettingBytesChecked(StoreKey id) throws StoreException {
        try {
            return readRecordBytes(StoreBackend.Table.TABLE_PLUGIN_CONFIG, id, false);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }


    public byte[] readSettingBytes(StoreKey id) throws StoreException {
        try {
            return readRecordBytes(StoreBackend.Table.TABLE_PLUGIN_CONFIG, id, false);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }




    /**
     * Commits configStore's open transaction, such as one begun by resetConfigDb.
     */
    public void resetConfigStore() throws StoreException {
        try {
            configStore.commitTransaction();
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Ends configStore's transaction without the commit call, as migrateDataVersion does on
     * failure.
     */
    public void flushConfigStore() throws StoreException {
        try {
            configStore.endTransaction();
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }


    /**
     * Commits the indexStore transaction begun by initIndex.
     */
    public void resetIndexStore() throws StoreException {
        try {
            indexStore.commitTransaction();
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    public void flushIndexStore() throws StoreException {
        try {
            indexStore.endTransaction();
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Calls createTable on filesStore, which is indexStore, for the mapped name.
     */
    public void clearTableData(StoreBackend.Table table) throws StoreException {
        try {
            final String tableName = backend.getTableName(table);
            filesStore.createTable(tableName);
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }



    /**
     * The config table is checked in configStore, any other table in filesStore, which is
     * indexStore.
     */
    public boolean hasTable(StoreBackend.Table table) throws StoreException {
        try {
            String tableName = backend.getTableName(table);
            if (table == StoreBackend.Table.TABLE_PLUGIN_CONFIG) {
                return configStore.tableExists(tableName);
            } else {
                return filesStore.tableExists(tableName);
            }
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    // returns null if the file is not there.
    public CardEntry findFileRecord(ApduBuffer fileId) throws StoreException {
        // Reads through metaStore and decrypts with crypto id 11, the literal every file-record
        // insert here encrypts with; the decrypted entry object itself is returned.
        try {
            String tableName = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);

            CardEntry cmd = metaStore.loadRecordEntry(tableName, fileId);
            if (cmd != null) {
                if (securityEnabled) {
                    decryptRecord(cmd, 11);
                }
                return cmd;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Deletes through indexStore; insertIndexRecord saves through dataStore, which opens the same
     * files database name.
     */
    public void deleteFileRecord(ApduBuffer id) throws StoreException {
        try {
            String filesTable = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);
            indexStore.deleteRecord(filesTable, id);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Builds the record through the backend, encrypts it in place with id 11 when security is on,
     * then saves it via indexStore.
     */
    public void insertFileRecord(final long folderID, final ApduBuffer fileId,
                                     final ApduBuffer fileData, final byte[] payload) throws StoreException {
        try {
            final String tableName = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);
            CardEntry entry = backend.createFileRecord(folderID, fileId, fileData, payload);
            if (securityEnabled) {
                encryptRecord(entry, 11);
            }
            indexStore.saveRecord(tableName, entry);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Plain write to the config table; writeSettingData and writeSettingBytes take the same steps.
     */
    public void storeSetting(final StoreKey id, final byte[] data) throws StoreException {
        try {
            PlainEntry entry = backend.createSettingEntry(id, data);
            writeEntry(StoreBackend.Table.TABLE_PLUGIN_CONFIG, entry, false);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Same steps as insertFileRecord, but the record is saved through dataStore instead of
     * indexStore.
     */
    public void insertIndexRecord(final long folderID, final ApduBuffer index,
                                      final ApduBuffer indexData, final byte[] payload) throws StoreException {
        try {
            final String tableName = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);
            CardEntry entry = backend.createFileRecord(folderID, index, indexData, payload);
            if (securityEnabled) {
                encryptRecord(entry, 11);
            }
            dataStore.saveRecord(tableName, entry);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Turns each pair of hex digits into one byte and hands the bytes to CodecUtil.encode, e.g.
     * "4a6f" gives {0x4A, 0x6F}. An odd-length input makes charAt run past the end; that or any
     * encode failure returns null, which migrateDataVersion treats as an error.
     */
    private String hexNameToString(String hexStr) {
        try {
            byte[] bytes = new byte[hexStr.length() / 2];
            for (int i = 0; i < hexStr.length(); i += 2) {
                bytes[i/2] = (byte)((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
            }
            return CodecUtil.encode(bytes);
        }catch(Exception e) {
            return null;
        }
    }

    /**
     * Returns true when the stored config data version is not 1, since nothing needs to change,
     * true after a successful migration, and false on any failure, including a failed version
     * read. A fresh PlainStoreBackend supplies the old table and database names whatever backend
     * is active.
     */
    public boolean migrateDataVersion(){
        PlainStoreBackend tmp_backend = new PlainStoreBackend();
        // Decide if migration is necessary...
        try {
            if(readDataVersion(StoreKey.kDbConfigDataVersion) == 1) {
                boolean ret = false;
                try {
                    String filesTableName = tmp_backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);
                    String configDbName = tmp_backend.getDbName(StoreBackend.Database.DB_PLUGIN_CONFIG);
                    String filesDbName = indexStore.getDatabasePath();

                    // Attaching before the transaction lets the INSERT below address the files
                    // database as filesDb.
                    configStore.attachDatabase(filesDbName, "filesDb");

                    configStore.beginTransaction();

                    // Each hex file id is renamed first, so the rows copied below already carry
                    // the converted ids.
                    List<String> fileNames = (List<String>) configStore.listRecordIds(filesTableName);
                    for(String fileName : fileNames) {

                        // convert the hex encoded file name
                        String fileNameNew = hexNameToString(fileName);
                        if(fileNameNew == null) {
                            throw new FolderException("Error during base64 conversion from old file names");
                        }

                        configStore.renameRecordId(configDbName, filesTableName, fileName, fileNameNew);
                    }

                    // copy existing table entries into the files database
                    String query = String.format(
                            "INSERT INTO filesDb.%s SELECT id, val0, val1, val2, val3, 0 AS val4, record, id AS mainfile FROM %s",
                            filesTableName,
                            filesTableName);
                    // Copies every row into the files table in filesDb, filling val4 with 0 and
                    // mainfile with each row's own id.
                    configStore.execSql(query);

                    // delete the old table
                    configStore.dropTable(filesTableName);

                    // Written inside the same transaction, so the version moves to 2 only if the
                    // rename, copy and drop are committed with it; writeRecord encrypts it with
                    // getVersionId, as readDataVersion expects.
                    writeDataVersion(StoreKey.kDbConfigDataVersion, 2);

                    ret = true;
                    configStore.commitTransaction();
                } catch (Exception e) {
                    // Ends the transaction without committing; the FolderException thrown next is
                    // caught by the outer handler, which returns false.
                    configStore.endTransaction();
                    throw new FolderException("Error during conversion", e);
                } finally {
                    // Runs after both commit and failure, so filesDb is detached either way.
                    configStore.detachDatabase("filesDb");
                }
                return ret;
            }
        } catch(Exception e)
        {
            return false;
        }
        return true;
    }
    /**
     * Begins a transaction on configStore; resetConfigStore commits it and flushConfigStore ends
     * it.
     */
    public void resetConfigDb() throws StoreException {
        try {
            configStore.beginTransaction();
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Begins a transaction on indexStore; resetIndexStore commits it and flushIndexStore ends it.
     */
    public void initIndex() throws StoreException {
        try {
            indexStore.beginTransaction();
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * The backend builds the record without a folder id (PlainStoreBackend uses 0); it is
     * encrypted with id 11 and passed to updateRecord rather than saveRecord.
     */
    public void insertRootFileRecord(final ApduBuffer fileId, final ApduBuffer folderId, final byte[] payload) throws StoreException {
        try {
            final String tableName = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);

            CardEntry entry = backend.createRecordNoId(fileId, folderId, payload);
            if (securityEnabled) {
                encryptRecord(entry, 11);
            }
            indexStore.updateRecord(tableName, entry);
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Calls createIndex on filesStore (indexStore) with the mapped table name and the given key
     * and value.
     */
    public void setTableValue(StoreBackend.Table table, String key, String value) throws StoreException {
        try {
            String tableName = backend.getTableName(table);
            filesStore.createIndex(tableName, key, value);
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }

    public void writeSettingData(StoreKey id, byte[] data) throws StoreException {
        try {
            PlainEntry e = backend.createSettingEntry(id, data);
            writeEntry(StoreBackend.Table.TABLE_PLUGIN_CONFIG, e, false);
        } catch(Exception e) {
            throw new StoreException(e);
        }

    }



    /**
     * The int is converted by CodecUtil.fromInt and stored unencrypted, so readSettingInt reads it
     * back.
     */
    public void writeIntSetting(final StoreKey id, final int val) throws StoreException {
        try {
            final byte[] data = intToBytes(val);
            PlainEntry e = backend.createSettingEntry(id, data);
            writeEntry(StoreBackend.Table.TABLE_PLUGIN_CONFIG, e, false);
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }
    public void writeSettingBytes(final StoreKey id, final byte[] dv) throws StoreException {
        try {
            PlainEntry e = backend.createSettingEntry(id, dv);
            writeEntry(StoreBackend.Table.TABLE_PLUGIN_CONFIG, e, false);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Calls purgeMarked on indexStore for the files table.
     */
    public void resetFilesIndex() throws StoreException {
        try {
            // clear files table
            String tableName = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);
            indexStore.purgeMarked(tableName);
        }catch(Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Enables auto-vacuum on configStore for the config table and on filesStore (indexStore) for
     * any other.
     */
    public void clearTable(StoreBackend.Table table) throws StoreException {
        try {
            if(table == StoreBackend.Table.TABLE_PLUGIN_CONFIG) {
                configStore.enableAutoVacuum();
            } else {
                filesStore.enableAutoVacuum();
            }
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * backend must already be set by initStores; the channel is also handed to the backend with
     * filesStore, which PlainStoreBackend ignores.
     */
    public void setCrypto(SecureChannel crypto) {
        this.crypto = crypto;
        backend.bindCrypto(crypto, this.filesStore);
    }

    /**
     * Failures are caught and dropped, so callers get no signal when the clear does not happen.
     */
    public void clearFiles() {
        try {
            final String pluginTableName = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);
            filesStore.clearTable(pluginTableName);
        } catch (Exception e) {

        }
    }


    /**
     * Two separate try blocks, so a failure dropping the config table still lets the files table
     * drop be tried; both failures are dropped.
     */
    public void clearPluginData() {
        try {
            final String tableId = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_CONFIG);
            configStore.dropTable(tableId);
        } catch (Exception e) {

        }
        try {

            final String tableId = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);
            filesStore.dropTable(tableId);
        } catch (Exception e) {

        }
    }

    /**
     * Opens or creates the plugin databases and attaches the stores to them.
     */
    private void openStores() throws StoreException {
        // The three files helpers open the same files database name through different
        // DatabaseHelper factories, all at version 1; the four stores must already exist, which
        // initStores ensures by building them before this call.
        try {
            String dbName = backend.getDbName(StoreBackend.Database.DB_PLUGIN_CONFIG);
            configDatabase = DatabaseHelper.mainInstance(context, dbName, 1);

            dbName = backend.getDbName(StoreBackend.Database.DB_PLUGIN_FILES);
            filesDatabase = DatabaseHelper.primaryInstance(context, dbName, 1);

            dbName = backend.getDbName(StoreBackend.Database.DB_PLUGIN_FILES);
            filesIndexDatabase = DatabaseHelper.readOnlyInstance(context, dbName, 1);

            dbName = backend.getDbName(StoreBackend.Database.DB_PLUGIN_FILES);
            filesMetaDatabase = DatabaseHelper.secondaryInstance(context, dbName, 1);

            configStore.setDatabase(configDatabase.getMainDatabase());
            dataStore.setDatabase(filesDatabase.getPrimaryDatabase());
            indexStore.setDatabase(filesIndexDatabase.getReadOnlyDatabase());
            metaStore.setDatabase(filesMetaDatabase.getSecondaryDatabase());

        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Must run before any method that touches a store or the backend. True gives SqliteRecordStore
     * stores with PlainStoreBackend, false gives SqliteStorage stores with SecureStoreBackend;
     * configStore locks on configLock, the other three on nonFileLock.
     */
    public void initStores(boolean legacyMode) throws StoreException {
        try {
            this.legacyMode = legacyMode;
            if(legacyMode) {
                this.configStore = new SqliteRecordStore(configLock);
                this.metaStore = new SqliteRecordStore(nonFileLock);
                this.indexStore = new SqliteRecordStore(nonFileLock);
                this.dataStore = new SqliteRecordStore(nonFileLock);
                this.backend = new PlainStoreBackend();
            } else {
                this.configStore = new SqliteStorage(configLock);
                this.metaStore = new SqliteStorage(nonFileLock);
                this.indexStore = new SqliteStorage(nonFileLock);
                this.dataStore = new SqliteStorage(nonFileLock);
                this.backend = new SecureStoreBackend();
            }
            // filesStore refers to the same object as indexStore, so table operations on
            // filesStore act on the index store.
            this.filesStore = indexStore;
            openStores();

            // Only the three file stores lose the busy timeout, after openStores has bound their
            // databases; configStore keeps its setting.
            this.indexStore.disableBusyTimeout();
            this.dataStore.disableBusyTimeout();
            this.metaStore.disableBusyTimeout();
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Returns the backend's magic word, not a stored value; keys without a word throw and come
     * back wrapped.
     */
    public String getSettingKey(StoreKey id) throws StoreException {
        try {
            return backend.getMagicWord(id);
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Calls createBasicTable on configStore, whichever table is passed.
     */
    public void clearConfigTable(StoreBackend.Table table) throws StoreException {
        try {
            final String tableName = backend.getTableName(table);
            configStore.createBasicTable(tableName);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Converts version with CodecUtil.fromInt and writes it with getVersionId(id) as crypto id,
     * encrypting while security is on; readDataVersion reverses this.
     */
    public void writeDataVersion(StoreKey id, int version) throws StoreException {
        try {
            final int databaseVersionId = backend.getVersionId(id);
            final byte[] versionBytes = intToBytes(version);
            PlainEntry entry = backend.createSettingEntry(id, versionBytes);
            writeRecord(StoreBackend.Table.TABLE_PLUGIN_CONFIG,
                    entry,
                    securityEnabled,
                    databaseVersionId);
        }catch(Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Encodes data as UTF-8 and writes it with getMagicId(id) as crypto id; readSettingString
     * reverses this.
     */
    public void writeStringSetting(StoreKey id, String data) throws StoreException {
        try {
            final int dataVersionId = backend.getMagicId(id);
            final byte[] b = toUtf8Bytes(data);
            PlainEntry entry = backend.createSettingEntry(id, b);
            writeRecord(
                    StoreBackend.Table.TABLE_PLUGIN_CONFIG,
                    entry,
                    securityEnabled,
                    dataVersionId);
        } catch(Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Lists record ids for the files table via metaStore's listMainRecordIds, returned as the
     * store's raw List.
     */
    public List listFileNames() throws StoreException {
        try {
            String filesTableName = backend.getTableName(StoreBackend.Table.TABLE_PLUGIN_FILES);
            List ret = metaStore.listMainRecordIds(filesTableName);
            return ret;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
}
