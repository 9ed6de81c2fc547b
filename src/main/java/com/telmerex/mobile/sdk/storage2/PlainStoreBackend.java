/*
 * Supplies the plaintext (legacy-mode) mapping PluginStore uses to turn its abstract tables and
 * StoreKey settings into table names, setting names and numeric ids, and to build the CardEntry
 * and PlainEntry objects it stores. Its record hooks and crypto binding do nothing, so
 * PluginStore's encrypt and decrypt paths reach SecureChannel with no extra checks or
 * post-processing. PluginStore picks it in initStores when legacyMode is true, and
 * migrateDataVersion builds its own instance for the old names.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.storage.CardEntry;
import com.telmerex.mobile.sdk.storage.PlainEntry;
import com.telmerex.mobile.sdk.storage4.RecordStore;

/**
 * Backend implementation for plaintext storage
 */
class PlainStoreBackend extends StoreBackend {

    // Plugin configuration
    @Override
    String getTableName(final Table te) throws StoreException {
        // Only the two Table constants are mapped; any other value reaches the default and throws.
        switch (te) {
            case TABLE_PLUGIN_CONFIG:
                return "ROURI";
            case TABLE_PLUGIN_FILES:
                return "XUVNB";
            default:
                throw new StoreException("ID not found");
        }
    }

    @Override
    String getMagicWord(StoreKey key) throws StoreException {
        // Only the two magic-word keys have a word here; PluginStore.getSettingKey wraps the throw
        // for any other key.
        switch (key) {
            case kDbConfigMagicWord:
                return "SIPFU";
            case kPluginFilesMagicWord:
                return "LTOZB";
            default:
                throw new StoreException("ID not found");
        }
    }
    @Override
    int getMagicId(final StoreKey key) {
        // Config-side keys map to 10 and files-side keys to 11, the same numbers getTableId gives
        // the two tables; any other key yields 10000 instead of throwing.
        switch (key) {
            case kDbConfigMagicWord:
                return 10;
            case kPluginFilesMagicWord:
                return 11;
            default:
                return 10000;
        }
    }


    @Override
    String getSettingKeyName(final StoreKey id) throws StoreException {
        // Legacy-mode readRecord looks settings up by these names, so each must stay distinct and
        // unchanged for stored settings to be found again.
        switch (id) {
            case kDbConfigMagicWord:
                return "YTVCU";
            case kPluginFilesMagicWord:
                return "YFYVS";
            case kDbConfigDataVersion:
                return "XPOVP";
            case kPluginFilesDataVersion:
                return "LACQJ";
            case kDbConfigKey:
                return "DBVTH";
            case kDbConfigIv:
                return "PGDEI";
            case kDbConfigKeyVersion:
                return "LHBLY";
            case kPluginFilesKey:
                return "ONANV";
            case kPluginFilesIv:
                return "UADKL";
            case kPluginFilesKeyVersion:
                return "FIJPS";
            default:
                throw new StoreException("ID not found");
        }

    }

    /**
     * Left empty, so encryptRecord hands the entry straight to the channel.
     */
    @Override
    void validateRecord(final ApduCommand2 cmd) {

    }

    /**
     * Left empty, so decryptRecord returns the channel's output unchanged.
     */
    @Override
    void postProcessRecord(final ApduCommand2 cmd) {

    }

    @Override
    int getVersionId(final StoreKey key) {
        // readDataVersion and writeDataVersion both use this result as the crypto id, so a key
        // must map to the same number on read and write.
        switch (key) {
            case kDbConfigDataVersion:
                return 10;
            case kPluginFilesDataVersion:
                return 11;
            default:
                return 10000;
        }
    }

    /**
     * PluginStore calls this only when legacyMode is false, which uses SecureStoreBackend, so
     * legacy reads go by name instead.
     */
    @Override
    int getSettingVersionSlot(final StoreKey id) throws StoreException {
        throw new StoreException(" Not implemented in V2.3");
    }
    @Override
    int getTableId(final Table te) {
        switch (te) {
            case TABLE_PLUGIN_CONFIG:
                return 10;
            case TABLE_PLUGIN_FILES:
                return 11;
            default:
                return 10000;
        }
    }

    @Override
    CardEntry createRecordNoId(final ApduBuffer fileId, final ApduBuffer folderId, final byte[] data) {
        // Entries created without a folder get folder id 0, as insertRootFileRecord relies on.
        return new CardEntry(0L, fileId, folderId, data);
    }

    @Override
    CardEntry createFileRecord(final long folderId, final ApduBuffer fileId, final ApduBuffer fileData, final byte[] payload) {
        return new CardEntry(folderId, fileId, fileData, payload);
    }

    @Override
    PlainEntry createSettingEntry(StoreKey id, byte[] bytes) throws StoreException {
        final String settingKeyName = getSettingKeyName(id);
        return new PlainEntry(settingKeyName, bytes);
    }

    @Override
    void bindCrypto(SecureChannel crypto, RecordStore store) {
    }
}
