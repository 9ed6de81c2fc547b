/*
 * Declares the mapping contract PluginStore relies on: two tables and two databases, per-key names
 * and crypto ids, record factories, and hooks called around encryption and decryption. Subclasses
 * supply everything except database names, which getDbName fixes for all of them.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.storage.CardEntry;
import com.telmerex.mobile.sdk.storage.PlainEntry;
import com.telmerex.mobile.sdk.storage4.RecordStore;

/**
 * Backend abstracts from cryptographic operations
 */
public abstract class StoreBackend {

    /**
     * Each constant's id is set only by its constructor.
     */
    public enum Table {
        TABLE_PLUGIN_CONFIG(0),
        TABLE_PLUGIN_FILES(1);

        private int id;

        Table(int id) {
            this.id = id;
        }
    }

    public enum Database {
        DB_PLUGIN_CONFIG(0),
        DB_PLUGIN_FILES(1);

        private int id;

        Database(int id) {
            this.id = id;
        }
    }

    // Plugin configuration
    abstract String getTableName(final Table te) throws StoreException;

    // get the database names
    String getDbName(final Database te) throws StoreException {
        // Shared by every subclass, so the migration's fresh PlainStoreBackend yields the same
        // database names as the active backend.
        switch (te) {
            case DB_PLUGIN_CONFIG:
                return "FHEH";
            case DB_PLUGIN_FILES:
                return "FIZF";
            default:
                throw new StoreException("ID not found");
        }
    }

    abstract String getMagicWord(StoreKey key) throws StoreException;
    abstract int getMagicId(final StoreKey key);

    //  for mapping legacy stuff to flat storage:
    abstract String getSettingKeyName(final StoreKey id) throws StoreException;
    abstract int getVersionId(final StoreKey key);
    abstract CardEntry createRecordNoId(final ApduBuffer fileId, final ApduBuffer folderId, final byte[] data)
            throws StoreException;
    abstract CardEntry createFileRecord(final long folderId, final ApduBuffer fileId, final ApduBuffer fileData, final byte[] payload)
            throws StoreException;
    abstract PlainEntry createSettingEntry(StoreKey id, byte[] bytes) throws StoreException;

    abstract int getTableId(final StoreBackend.Table te);
    abstract int getSettingVersionSlot(final StoreKey id) throws StoreException;

    /**
     * Called by PluginStore.encryptRecord before the channel encrypts, and only while security is
     * on.
     */
    abstract void validateRecord(final ApduCommand2 cmd) throws StoreException;
    /**
     * Called by PluginStore.decryptRecord after the channel decrypts.
     */
    abstract void postProcessRecord(final ApduCommand2 cmd) throws StoreException;

    /**
     * Called by PluginStore.setCrypto with filesStore.
     */
    abstract void bindCrypto(SecureChannel crypto, RecordStore store);

}
