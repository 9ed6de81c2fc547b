/*
 * Keeps wallet data in an SQLite record store, decrypting stored values with an AES cipher. init
 * must run first: it opens the store, reads the IV from the config table and initialises the
 * cipher. Until init succeeds, the other methods have no database or cipher to use, and isFailed
 * stays true. Config values and wallet cards are decrypted on read, while the IV and the
 * conversion flags are stored as raw bytes.
 */
package com.telmerex.mobile.sdk.wallet;

import android.content.Context;

import com.idconnect.params.WalletApplication;
import com.telmerex.mobile.sdk.crypto.AesCipher;
import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.database.SqliteRecordStore;
import com.telmerex.mobile.sdk.database.StorageException;
import com.telmerex.mobile.sdk.model.DataRecord;
import com.telmerex.mobile.sdk.model.SimpleRecord;
import com.telmerex.mobile.sdk.serialization.SerializationException;
import com.telmerex.mobile.sdk.serialization.Serializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WalletStore {
    private byte[] iv;
    private AesCipher cipher;
    // Storage encryption key
    private final byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private Context context;
    private String walletName;
    private int mode;
    private SqliteRecordStore database;
    private boolean failed;
    /**
     * Passed to the SqliteRecordStore in init, so the store uses this object as its lock.
     */
    private Object lock;

    /**
     * failed starts true, so isFailed reports failure until init has read an IV.
     */
    public WalletStore(Context context, String walletName, int mode) {
        this.context = context;
        this.walletName = walletName;
        this.mode = mode;
        database = null;
        failed = true;
        lock = new Object();
    }

    /**
     * failed is cleared only when an IV was read; any exception from the read is rethrown wrapped
     * in WalletException.
     */
    private void loadIv() throws WalletException {
        try {
            iv = getIv();
            if (iv == null) {
                failed = true;
            } else {
                failed = false;
            }
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Each card record is decrypted and then parsed, first as WalletApplication bytes and then
     * through the Serializer. Any storage, crypto or other error is wrapped in WalletException.
     */
    public List loadWallets() throws WalletException {
        try {
            List wallets = new ArrayList();
            ArrayList records = database.loadRecords("TABLE_CARDS");
            // A null from the store gives a null result rather than an empty list.
            if (records == null) {
                return null;
            }
            Iterator iterator = records.iterator();

            while (iterator.hasNext()) {
                byte[] walletData = cipher.decrypt(((DataRecord) iterator.next()).getData());

                WalletApplication wallet = null;
                try {
                    wallet = WalletApplication.fromBytes(walletData);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        e.getMessage();
                    }
                }

                // Fall back to the serializer when the entry cannot be parsed
                if (wallet == null) {
                    try {
                        wallet = (WalletApplication) Serializer.deserialize(walletData);
                    } catch (SerializationException ignored) {
                    }
                }

                // When both parses fail, null is still added, so the list size always equals the
                // number of records.
                wallets.add(wallet);
            }
            return wallets;
        } catch (StorageException e) {
            throw new WalletException(e);
        } catch (CryptoException e) {
            throw new WalletException(e);
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Drops the named table from the store.
     */
    public void setTable(String table) throws WalletException {
        try {
            database.dropTable(table);
        } catch (StorageException e) {
            throw new WalletException(e);
        }
    }

    public void setStorageConverted(boolean converted) throws WalletException {
        try {
            if (!database.tableExists("TABLE_CONVERTED")) {
                database.createTable("TABLE_CONVERTED");
            }

            byte[] data = new byte[1];
            // Stores 1 for converted and 2 for not converted, so getStorageConvertedFlag can tell
            // either value apart from the 0 it returns when nothing was stored.
            if (converted) {
                data[0] = 1;
            } else {
                data[0] = 2;
            }
            SimpleRecord record = new SimpleRecord("KEY_STORAGE_CONVERTED", data);
            database.updateRecord("TABLE_CONVERTED", record);
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Uses the opposite encoding to the storage flag: 0 means converted and 1 means not. The flag
     * is written unencrypted.
     */
    public void setDeviceInfoConverted(boolean converted) throws WalletException {
        try {
            if (!database.tableExists("TABLE_CONVERTED")) {
                database.createTable("TABLE_CONVERTED");
            }

            byte[] data = new byte[1];
            if (converted) {
                data[0] = 0;
            } else {
                data[0] = 1;
            }
            SimpleRecord record = new SimpleRecord("KEY_UPDATE_DEVICE_INFO_CONVERTED", data);
            database.updateRecord("TABLE_CONVERTED", record);
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * The stored value is decrypted; a load or decrypt error is wrapped in WalletException.
     */
    public byte[] getDeviceId() throws WalletException {
        try {
            SimpleRecord simpleRecord = database.loadRecord("TABLE_CONFIG", "KEY_DEVICEID");
            byte[] deviceId = cipher.decrypt(simpleRecord.getData());
            return deviceId;
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Read without decryption, because init needs the IV before the cipher can be initialised.
     */
    public byte[] getIv() throws WalletException {
        try {
            SimpleRecord simpleRecord = database.loadRecord("TABLE_CONFIG", "IV");
            return simpleRecord.getData();
        } catch (StorageException e) {
            throw new WalletException(e);
        }
    }

    /**
     * The token is decrypted and then deserialised into a String.
     */
    public String getGcmToken() throws WalletException {
        try {
            SimpleRecord simpleRecord = database.loadRecord("TABLE_CONFIG", "GCM_TOKEN");
            byte[] gcmToken = cipher.decrypt(simpleRecord.getData());
            return (String)Serializer.deserialize(gcmToken);
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Returns 0 for a missing record, an empty value or any error, which is distinct from the 1
     * and 2 that setStorageConvertedFlag writes.
     */
    public byte getStorageConvertedFlag() {
        try {
            SimpleRecord simpleRecord = database.loadRecord("TABLE_CONVERTED", "KEY_STORAGE_CONVERTED");
            if (simpleRecord == null) {
                return 0;
            }

            if (simpleRecord.getData().length <= 0) {
                return 0;
            }
            return simpleRecord.getData()[0];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Defaults to 1, which setDeviceInfoConverted uses for not converted, so a missing record
     * reads as unconverted.
     */
    public byte getDeviceInfoConvertedFlag() {
        try {
            SimpleRecord simpleRecord = database.loadRecord("TABLE_CONVERTED", "KEY_UPDATE_DEVICE_INFO_CONVERTED");
            if (simpleRecord == null) {
                return 1;
            }

            if (simpleRecord.getData().length <= 0) {
                return 1;
            }
            return simpleRecord.getData()[0];
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Only the first decrypted byte counts: any non-zero value means registered, and a null
     * decrypt result means not registered.
     */
    public boolean isRegistered() throws WalletException {
        try {
            SimpleRecord simpleRecord = database.loadRecord("TABLE_CONFIG", "KEY_REGISTERED");
            byte[] isRegisteredAsBytes = cipher.decrypt(simpleRecord.getData());
            if (isRegisteredAsBytes != null) {
                return isRegisteredAsBytes[0] != 0;
            }

            return false;
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * A null decrypt result gives null; otherwise the bytes are deserialised into a String.
     */
    public String getWalletInstanceId() throws WalletException {
        try {
            SimpleRecord simpleRecord = database.loadRecord("TABLE_CONFIG", "KEY_WALLET_INSTANCE_ID");
            byte[] walletId1 = cipher.decrypt(simpleRecord.getData());
            if (walletId1 != null) {
                return (String)Serializer.deserialize(walletId1);
            }
            return null;
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Any exception here sets failed, leaving the store unusable; callers should check isFailed
     * afterwards.
     */
    public void init() {
        try {
            DatabaseHelper helper = DatabaseHelper.getSecondInstance(context, walletName, mode);

            database = new SqliteRecordStore(lock);
            database.attachAuxDatabase(helper);

            cipher = new AesCipher();
            // The cipher is initialised only when loadIv found an IV; the IV is read from the
            // store again for that call.
            loadIv();

            if (!failed) {
                cipher.init(getIv(), this.key);
            }
        } catch (Exception e) {
            failed = true;
        }
    }

    public boolean isFailed() {
        return failed;
    }
}
