package com.telmerex.mobile.sdk.storage2;

/**
 * The plugin's settings: per table a magic word, data version, key, iv, key version and secret.
 */
public enum StoreKey {
    /**
     * Order matters: SecureStoreBackend uses ordinal + 1 as the setting slot, so new keys go at
     * the end.
     */
    kDbConfigMagicWord,
    kPluginFilesMagicWord,
    kDbConfigDataVersion,
    kPluginFilesDataVersion,
    kDbConfigKey,
    kDbConfigIv,
    kDbConfigKeyVersion,
    kDbConfigTableSecret,
    kPluginFilesKey,
    kPluginFilesIv,
    kPluginFilesKeyVersion,
    kkPluginFilesTableSecret
}
