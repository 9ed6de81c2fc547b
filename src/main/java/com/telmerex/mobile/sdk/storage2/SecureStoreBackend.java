package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.storage.CardEntry;
import com.telmerex.mobile.sdk.storage.PlainEntry;
import com.telmerex.mobile.sdk.storage4.RecordStore;

import java.util.Arrays;

/**
 * Backend of the protected store (storage4.SqliteStorage): settings sit in numbered slots, files
 * in rows numbered by the store, and every encrypted record carries its ids in front of its data,
 * so a record moved to another row no longer decrypts to a valid one.
 */
class SecureStoreBackend extends StoreBackend {

    private RecordStore store;

    @Override
    String getTableName(final Table te) {
        // Every table other than the config table maps to plugin_files.
        return te == Table.TABLE_PLUGIN_CONFIG ? "plugin_config" : "plugin_files";
    }

    @Override
    String getMagicWord(StoreKey key) throws StoreException {
        switch (key) {
            case kDbConfigMagicWord:
                return "TLMCONFIG";
            case kPluginFilesMagicWord:
                return "TLMFILES";
            default:
                // Only the two magic word keys have a word; any other key is an error.
                throw new StoreException("ID not found");
        }
    }

    @Override
    int getMagicId(final StoreKey key) {
        // Files get 11, everything else 10, matching getTableId for the two tables.
        return key == StoreKey.kPluginFilesMagicWord ? 11 : 10;
    }

    /**
     * Settings are found by slot here; the name serves only legacy reads.
     */
    @Override
    String getSettingKeyName(final StoreKey id) {
        // The enum constant's name, so renaming a StoreKey constant changes what legacy reads look
        // up.
        return id.name();
    }

    @Override
    int getVersionId(final StoreKey key) {
        return key == StoreKey.kPluginFilesDataVersion ? 11 : 10;
    }

    /**
     * The row is the store's own: an existing row for this file id is reused.
     */
    @Override
    CardEntry createRecordNoId(final ApduBuffer fileId, final ApduBuffer folderId, final byte[] data) throws StoreException {
        try {
            // The row id is the store's choice and is the one the entry must carry.
            long id = store.insertRecord(getTableName(Table.TABLE_PLUGIN_FILES), fileId, folderId);
            return new CardEntry(id, fileId, folderId, data);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    @Override
    CardEntry createFileRecord(final long folderId, final ApduBuffer fileId, final ApduBuffer fileData, final byte[] payload) throws StoreException {
        return createRecordNoId(fileId, fileData, payload);
    }

    @Override
    PlainEntry createSettingEntry(StoreKey id, byte[] bytes) {
        // A setting is kept by its slot, with its bytes and an empty third field.
        return new PlainEntry(getSettingVersionSlot(id), bytes, new byte[0]);
    }

    @Override
    int getTableId(final Table te) {
        return te == Table.TABLE_PLUGIN_CONFIG ? 10 : 11;
    }

    @Override
    int getSettingVersionSlot(final StoreKey id) {
        // Slots start at 1: kDbConfigMagicWord is slot 1 and kkPluginFilesTableSecret slot 12.
        // Inserting or reordering StoreKey constants moves every later slot, so stored settings
        // would be read from the wrong slots.
        return id.ordinal() + 1;
    }

    @Override
    void validateRecord(final ApduCommand2 cmd) {
        byte[] ids = cmd.getIdBytes();
        byte[] data = cmd.getData();
        // Ids first, then data: with 4 id bytes and 10 data bytes the record is 14 bytes, with the
        // ids at 0..3.
        byte[] bound = Arrays.copyOf(ids, ids.length + data.length);
        System.arraycopy(data, 0, bound, ids.length, data.length);
        cmd.setData(bound);
    }

    @Override
    void postProcessRecord(final ApduCommand2 cmd) throws StoreException {
        byte[] ids = cmd.getIdBytes();
        byte[] data = cmd.getData();
        // Data shorter than the ids, or with other ids in front, is rejected; that is how a record
        // moved to another row shows up.
        if (data.length < ids.length || !Arrays.equals(ids, Arrays.copyOf(data, ids.length))) {
            throw new StoreException("Record does not belong to its row");
        }
        // Strips the ids, so callers get back exactly the data validateRecord was given.
        cmd.setData(Arrays.copyOfRange(data, ids.length, data.length));
    }

    @Override
    void bindCrypto(SecureChannel crypto, RecordStore store) {
        // The store must be bound before createRecordNoId runs.
        this.store = store;
    }
}
