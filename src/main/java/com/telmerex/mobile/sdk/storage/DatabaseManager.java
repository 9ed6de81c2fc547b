/*
 * Keeps plugin config and file records in a PluginStore whose tables are protected by a
 * SecureChannel chosen from a ProtectionLevel. configureProtection must run first: it builds the
 * channel, the store and a FileSystemStore, then opens the database. On first use it creates and
 * keys both tables; otherwise it restores their keys. If opening fails, it wipes the store and
 * retries once. loadDatabase then moves files still in the file storage into the database inside
 * one index batch, and deletes the sources only after that batch is closed.
 */
package com.telmerex.mobile.sdk.storage;

import static com.telmerex.mobile.sdk.storage2.StoreBackend.Table.TABLE_PLUGIN_CONFIG;
import static com.telmerex.mobile.sdk.storage2.StoreBackend.Table.TABLE_PLUGIN_FILES;

import android.content.Context;

import com.telmerex.mobile.sdk.channel.ChannelException;
import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.record.SecureRecord;
import com.telmerex.mobile.sdk.model.AccessMode;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.status.ProtectionLevel;
import com.telmerex.mobile.sdk.storage2.PluginStore;
import com.telmerex.mobile.sdk.storage2.StoreBackend;
import com.telmerex.mobile.sdk.storage2.StoreException;
import com.telmerex.mobile.sdk.storage2.StoreKey;
import com.telmerex.mobile.sdk.storage3.FileStore;
import com.telmerex.mobile.sdk.storage3.FileSystemStore;
import com.telmerex.mobile.sdk.protection.ProtectionBasic;
import com.telmerex.mobile.sdk.protection.ProtectionNone;
import com.telmerex.mobile.sdk.protection.ProtectionSystem;
import com.telmerex.mobile.sdk.alias.AliasDatabase;
import com.telmerex.mobile.sdk.alias.AliasRecord;
import com.telmerex.mobile.sdk.alias.CodecUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin database with a config table and a files table, protected
 * according to the configured protection level.
 */
public class DatabaseManager implements FileStorage {

  /**
   * File storage holding files not yet moved into the database; set by configureProtection.
   */
  private FileStore storage;
  private PluginStore database;
  /**
   * Channel chosen by configureProtection; its usesInternalKey and skipsTableSecret answers steer
   * both saveTable and restoreTable.
   */
  private SecureChannel protection;
  /**
   * True before configureProtection and when the level is NONE, false for every other level;
   * passed to initStores.
   */
  private boolean plainMode;
  /**
   * Alias lookup used by loadFile; created in loadDatabase only when the file storage lists files,
   * null until then.
   */
  private AliasDatabase fileStore;
  private Context context;
  /**
   * Buffers of files copied in the current batch, to be deleted from storage once the batch
   * closes; cleared before and after each batch.
   */
  private List<ApduBuffer> movedFiles = new ArrayList<ApduBuffer>();


  /**
   * Opens nothing: database, protection and storage stay null until configureProtection runs.
   */
  public DatabaseManager(Context context) {
    this.fileStore = null;
    this.plainMode = true;
    this.context = context;
  }

  /**
   * Loads an existing table's keys into the channel, using table id 10 for config and 11 for
   * files. The IV is always read. The table secret is read unless the channel skips it, in which
   * case an empty array is passed. With an internal key the channel gets id, secret and IV;
   * otherwise the stored key is read and passed as well. Any failure is rethrown as
   * FolderException.
   */
  private void restoreTable(StoreBackend.Table table)
      throws FolderException {
    try {
      byte[] iv;
      byte[] key;

      StoreKey ivId;
      StoreKey tagId;
      StoreKey keyId;
      StoreKey versId;

      int tableId;


      byte[] plain;
      switch (table) {
        case TABLE_PLUGIN_CONFIG:
          ivId = StoreKey.kDbConfigIv;
          keyId = StoreKey.kDbConfigKey;
          versId = StoreKey.kDbConfigKeyVersion;
          tagId = StoreKey.kDbConfigTableSecret;
          tableId = 10;
          break;
        case TABLE_PLUGIN_FILES:
          ivId = StoreKey.kPluginFilesIv;
          keyId = StoreKey.kPluginFilesKey;
          versId = StoreKey.kPluginFilesKeyVersion;
          tagId = StoreKey.kkPluginFilesTableSecret;
          tableId = 11;
          break;
        default:
          throw new FolderException("Error");
      }

      iv = database.readSettingBytes(ivId);

      if (protection.skipsTableSecret()) {

        plain = new byte[0];
      } else {
        plain = this.database.fetchSettingBytes(tagId);
      }
      if (protection.usesInternalKey()) {

        protection.loadTable(tableId, plain, iv);
      } else {

        this.database.readSettingInt(versId);
        key = this.database.readSettingBytesChecked(keyId
        );

        protection.loadTableWithKey(tableId, plain, iv, key);
      }
    } catch (Exception exception) {
      throw new FolderException(exception);
    }
  }

  /**
   * Moves one aliased file from the file storage into the database.
   *
   * @param filename alias name of the file
   */
  private void loadFile(String filename) {
    byte[] aliasFileStore, secureFile, clear;
    ApduBuffer buffer;

    // Without an alias record or a readable file, this file is skipped and stays in storage.
    try {
      AliasRecord mapping = fileStore.findByFilename(filename);
      if (mapping == null) {
        return;
      }

      aliasFileStore = mapping.getFilenameBytes();
      buffer = new ApduBuffer(aliasFileStore);

      secureFile = storage.readFile(buffer);
    } catch (Exception e) {
      return;
    }

    try {
      SecureRecord record = SecureRecord.parse(secureFile);
      // Only records of type 0 are moved; others stay in the file storage.
      if (record.getType() != 0) {
        return;
      }

      // Sets both record ids to the storage buffer before serializing; updateEntry then gets the
      // record's primary and secondary ids with the serialized bytes.
      record.setIds(buffer, buffer);
      clear = SecureRecord.serialize(record);

      updateEntry(record.getPrimaryId(), record.getSecondaryId(), clear);
      // The source file is deleted only after the whole batch has been committed.
      movedFiles.add(buffer);
    } catch (StorageException | FolderException e) {
    }
  }

  /**
   * Moves the given files from the file storage into the database.
   *
   * @param readerIdList list of all files found in filestore
   */
  private void loadFiles(List readerIdList) {

    // loadFile swallows per-file errors, so only failures in startReader or closeDatabase, or a
    // runtime exception, reach the rollback. After a rollback, no source file is deleted.
    try {
      movedFiles.clear();
      startReader();

      // Iterates over a copy typed as String; a non-String element throws ClassCastException,
      // which rolls the batch back.
      for (String r : new ArrayList<String>(readerIdList)) {
        loadFile(r);
      }
      closeDatabase();
      // A failed delete leaves that source file in storage even though its data is already in the
      // database.
      for (ApduBuffer moved : movedFiles) {
        try {
          storage.deleteFile(moved);
        } catch (FolderException e) {
        }
      }
      movedFiles.clear();
    } catch (Exception exception) {
      movedFiles.clear();
      try {
        rollbackDatabase();
      } catch (FolderException e) {
      }
    }
  }

  /**
   * Creates fresh keying material for a new table and stores it in the settings that restoreTable
   * reads back. A new IV is always written. With an external key, a new key and key version 1 are
   * stored, plus a table secret unless the channel skips it. With an internal key, only the table
   * secret made from table id and IV is written.
   */
  private void saveTable(StoreBackend.Table table)
      throws FolderException {
    try {
      byte[] iv;
      byte[] key;

      StoreKey ivId;
      StoreKey tagId;
      StoreKey keyId;
      StoreKey versId;

      int tableId;


      switch (table) {
        case TABLE_PLUGIN_CONFIG:
          ivId = StoreKey.kDbConfigIv;
          keyId = StoreKey.kDbConfigKey;
          versId = StoreKey.kDbConfigKeyVersion;
          tagId = StoreKey.kDbConfigTableSecret;
          tableId = 10;
          break;
        case TABLE_PLUGIN_FILES:
          ivId = StoreKey.kPluginFilesIv;
          keyId = StoreKey.kPluginFilesKey;
          versId = StoreKey.kPluginFilesKeyVersion;
          tagId = StoreKey.kkPluginFilesTableSecret;
          tableId = 11;
          break;
        default:
          throw new FolderException("Error");
      }

      iv = protection.createIv();
      database.storeSetting(ivId, iv);


      if (!protection.usesInternalKey()) {


        key = protection.createKey();
        database.writeSettingBytes(keyId, key);
        database.writeIntSetting(versId,
            1
        );
        if (!protection.skipsTableSecret()) {


          byte[] restored = protection.createTableSecretWithKey(tableId, iv, key);
          database.writeSettingData(tagId, restored);
        }
      } else {

        byte[] restored = protection.createTableSecret(tableId, iv);
        database.writeSettingData(tagId, restored);
      }
    } catch (Exception exception) {
      throw new FolderException(exception);
    }
  }

  /**
   * Passes only when each table's stored magic word equals what getSettingKey gives for that key,
   * which is the value writeMagicWords stores.
   */
  private boolean checkMagicWords() throws StoreException {
    StoreKey dbConfigMagicWord = StoreKey.kDbConfigMagicWord;
    if (!database.readSettingString(dbConfigMagicWord)
        .equals(database.getSettingKey(dbConfigMagicWord))) {
      return false;
    }
    StoreKey pluginFilesMagicWord = StoreKey.kPluginFilesMagicWord;
    if (!database.readSettingString(pluginFilesMagicWord)
        .equals(database.getSettingKey(pluginFilesMagicWord))) {
      return false;
    }
    return true;
  }

  private void resetDatabase() {
    database.clearPluginData();
  }

  /**
   * Stores each table's magic word and data version: 2 for config, 1 for files.
   */
  private void writeMagicWords(StoreBackend.Table table)
      throws FolderException {

    StoreKey magic;
    StoreKey dataVer;
    try {
      switch (table) {
        case TABLE_PLUGIN_CONFIG:
          magic = StoreKey.kDbConfigMagicWord;
          database.writeStringSetting(magic, database.getSettingKey(magic));
          dataVer = StoreKey.kDbConfigDataVersion;
          database.writeDataVersion(dataVer, 2);
          break;

        case TABLE_PLUGIN_FILES:
          magic = StoreKey.kPluginFilesMagicWord;
          database.writeStringSetting(magic, database.getSettingKey(magic));
          dataVer = StoreKey.kPluginFilesDataVersion;
          database.writeDataVersion(dataVer,
              1);
          break;
        default:
          throw new FolderException("Error");
      }
    } catch (Exception exception) {
      throw new FolderException(exception);
    }
  }

  /**
   * Returns true only when both tables are keyed, the magic words match and migrateDataVersion
   * succeeds. Any exception flushes the config store and returns false, which makes
   * configureProtection wipe and retry.
   */
  private boolean openDatabase() {
    try {


      database.resetConfigDb();

      // A missing config table is treated as a new database, so both tables are keyed and marked
      // together.
      if (!database.hasTable(TABLE_PLUGIN_CONFIG)) {
        database.clearConfigTable(TABLE_PLUGIN_CONFIG);


        saveTable(TABLE_PLUGIN_CONFIG);
        saveTable(TABLE_PLUGIN_FILES);
        writeMagicWords(TABLE_PLUGIN_CONFIG);
        writeMagicWords(TABLE_PLUGIN_FILES);
      } else {

        restoreTable(TABLE_PLUGIN_CONFIG);
        restoreTable(TABLE_PLUGIN_FILES);
      }


      // Creates and seeds the files table when absent; a failure while seeding is ignored.
      if (!database.hasTable(TABLE_PLUGIN_FILES)) {
        database.clearTable(TABLE_PLUGIN_FILES);
        database.clearTableData(TABLE_PLUGIN_FILES);

        try {
          database.setTableValue(TABLE_PLUGIN_FILES,
              "index0", "val0");
          database.setTableValue(TABLE_PLUGIN_FILES,
              "index1", "val2");
          database.setTableValue(TABLE_PLUGIN_FILES,
              "index2", "val0,val1");
        } catch (Exception exception) {
        }
      }

      // Checked after both branches, so a restored database with wrong magic words also fails
      // here.
      if (!checkMagicWords()) {
        return false;
      }

      database.resetConfigStore();

      if (!database.migrateDataVersion()) {

        return false;
      }
    } catch (Exception error) {

      try {
        database.flushConfigStore();
      } catch (Exception flushError) {
      }
      return false;
    }
    return true;
  }

  public void startReader() throws StoreException {

    database.initIndex();
  }

  public void addEntry(long entryId, ApduBuffer name,
                               ApduBuffer description,
                               byte[]installDate)
      throws StoreException {
    database.insertFileRecord(entryId, name, description, installDate);
  }

  /**
   * NONE selects ProtectionNone and plain stores. NO_PROTECTION and SW_PROTECTION use
   * ProtectionBasic, and OS_PROTECTION and HW_PROTECTION use ProtectionSystem, each with the
   * matching ChannelSlot. Calling this again replaces the channel, the stores and the file
   * storage.
   */
  public void configureProtection(ProtectionLevel protectionMode)
      throws FolderException {
    try {
      switch (protectionMode) {
        case NO_PROTECTION:
          protection =
              new ProtectionBasic();

          protection.initialize(ChannelSlot.NO_PROTECTION,
              AccessMode.READER_PLUGIN);
          plainMode = false;
          break;
        case SW_PROTECTION:
          protection =
              new ProtectionBasic();

          protection.initialize(ChannelSlot.SW_PROTECTION,
              AccessMode.READER_PLUGIN);
          plainMode = false;
          break;
        case OS_PROTECTION:
          protection =
              new ProtectionSystem();

          protection.initialize(ChannelSlot.OS_PROTECTION,
              AccessMode.READER_PLUGIN);
          plainMode = false;
          break;
        case HW_PROTECTION:
          protection =
              new ProtectionSystem();

          protection.initialize(ChannelSlot.HW_PROTECTION,
              AccessMode.READER_PLUGIN);
          plainMode = false;
          break;
        case NONE:
          protection =
              new ProtectionNone();

          protection.initialize(ChannelSlot.NONE,
              AccessMode.READER_PLUGIN);
          plainMode = true;
          break;
        default:
          throw new ChannelException("Error");
      }
    } catch (ChannelException exception) {
      throw new FolderException(exception);
    }


    database = new PluginStore(context);
    database.initStores(plainMode);

    database.setCrypto(protection);

    storage = new FileSystemStore();
    storage.initialize("telmerex", context);

    // Example: if the magic word check fails, the first open returns false and clearPluginData
    // wipes the store. The second open then recreates both tables, and only a second failure
    // throws.
    if (!openDatabase()) {
      resetDatabase();
      if (!openDatabase()) {
        throw new FolderException("Database not readable..abort");
      }
    }
  }

  public void deleteEntry(ApduBuffer buffer)
      throws StoreException {
    database.deleteFileRecord(buffer);
  }

  public void updateEntry(ApduBuffer name, ApduBuffer value,
                                 byte[] data)
      throws StoreException {
    database.insertRootFileRecord(name, value, data);
  }

  public CardEntry getEntry(ApduBuffer name)
      throws StoreException {

    return database.findFileRecord(name);
  }

  public void replaceEntry(long uid, ApduBuffer readerId,
                           ApduBuffer handleId,
                           byte[] data) throws StoreException {
    database.insertIndexRecord(uid, readerId, handleId, data);
  }

  /**
   * Ends the index batch begun by startReader; loadFiles deletes moved source files only after
   * this returns.
   */
  public void closeDatabase()
      throws StoreException {

    database.resetIndexStore();
  }

  /**
   * Does nothing when the file storage is empty. loadFiles handles its own failures, so only
   * errors from listing files or creating the alias database are rethrown.
   */
  public void loadDatabase()
      throws FolderException {
    try {
      List readerIdList = storage.listFiles();

      if (readerIdList.size() != 0) {
        fileStore = new AliasDatabase(context);
        loadFiles(readerIdList);
      }
    } catch (Exception exception) {

      throw new FolderException(exception);
    }
  }

  public void clearDatabase() {
    database.clearFiles();
  }

  public void syncDatabase() throws StoreException {
    database.resetFilesIndex();
  }

  /**
   * Turns each file name string into bytes with CodecUtil and wraps them in an ApduBuffer, keeping
   * the order the database returns.
   */
  public ArrayList getEntries() throws FolderException {
    ArrayList result;
    try {
      List files = database.listFileNames();
      result = new ArrayList(files.size());
      for (String file : (List<String>) files) {

        byte[] bytes = CodecUtil.stringToBytes(
            file);

        result.add(new ApduBuffer(bytes));
      }
    } catch (Exception exception) {
      throw new FolderException(exception);
    }
    return result;
  }

  /**
   * Undoes the open index batch; loadFiles and cancelOperations call it to abandon a move.
   */
  public void rollbackDatabase() throws StoreException {

    database.flushIndexStore();
  }

  /**
   * Rolls back a file move still in its transaction; with none open, or no database, nothing
   * happens.
   */
  @Override
  public void cancelOperations() {
    try {
      if (database != null) {
        rollbackDatabase();
      }
    } catch (Exception noTransaction) {
    }
  }

  /**
   * Drops the stores; configureProtection opens them again.
   */
  @Override
  public void close() {
    // After this, cancelOperations does nothing, and calls that use the store throw until
    // configureProtection runs again.
    database = null;
    protection = null;
  }

  @Override
  public ArrayList listFiles() throws StorageException {
    try {
      return getEntries();
    } catch (FolderException e) {
      throw new StorageException(e);
    }
  }
}
