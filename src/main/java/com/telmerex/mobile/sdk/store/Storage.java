/*
 * Keeps the SDK core's persistent state in two SQLite databases reached through RecordStore. One
 * holds settings, registration data, device information and files; the other holds only the LC
 * message queue, and storeOf picks between them per table. Most methods use the stores that
 * initialize attaches, so initialize must run first. Values go through put and get as named
 * records built by JsonDataFormat, with strings, longs and booleans turned to bytes by Serializer,
 * and a null value deletes its record. Failures from the stores arrive as BaseSdkException and
 * leave as ModelException with the same error.
 */
package com.telmerex.mobile.sdk.store;

import android.content.Context;

import com.telmerex.mobile.sdk.core.BaseSdkException;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.DataPayload;
import com.telmerex.mobile.sdk.data.PushProvider;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.database.RecordStore;
import com.telmerex.mobile.sdk.database.SqliteRecordStore;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.model.DataRecord;
import com.telmerex.mobile.sdk.model.Defaults;
import com.telmerex.mobile.sdk.model.ModelException;
import com.telmerex.mobile.sdk.model.RangeRecord;
import com.telmerex.mobile.sdk.model.Serializer;
import com.telmerex.mobile.sdk.model.SimpleRecord;
import com.telmerex.mobile.sdk.types.CredentialList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The SDK core's persistent state in SQLite: settings and registration data as named records of the
 * SDK database's tables, Neon files as JSON records, and the LC messages for the backend as a queue
 * in their own database. Table, record and database names come from {@link DataStore}.
 */
public class Storage {

    private static final int DATABASE_VERSION = 1;

    private final Context context;
    /**
     * Gives each database, table and record name, and builds the records the stores keep.
     */
    private final DataStore format = new JsonDataFormat();
    /**
     * Shared by both SqliteRecordStore instances that initialize makes.
     */
    private final Object lock = new Object();
    private RecordStore sdkStore;
    private RecordStore lcMessageStore;
    /**
     * Set by initialize when the SDK config table was missing; nothing else changes it.
     */
    private boolean fresh;

    public Storage(Context context, SdkController controller) {
        this.context = context;
    }

    /**
     * Opens both databases and creates the tables that are missing. A new SDK database starts
     * with the security category of its plain SQLite storage.
     */
    public void initialize() throws ModelException {
        try {
            // The SDK database is attached for writing and the LC message database through
            // attachReadableDatabase, each with its own database key from format.
            SqliteRecordStore sdk = new SqliteRecordStore(lock);
            sdk.attachWritableDatabase(DatabaseHelper.getFirstInstance(context,
                    format.getDatabaseKey(DataStore.Database.DB_SDK), DATABASE_VERSION));
            SqliteRecordStore lcMessages = new SqliteRecordStore(lock);
            lcMessages.attachReadableDatabase(DatabaseHelper.getThirdInstance(context,
                    format.getDatabaseKey(DataStore.Database.DB_LC_MESSAGES), DATABASE_VERSION));
            // The fields are set only after both attach calls succeed, so a failed attach leaves
            // any earlier stores in place.
            sdkStore = sdk;
            lcMessageStore = lcMessages;
            // Freshness is judged before the loop below, which would otherwise already have
            // created the table and hidden a new database.
            fresh = !sdkStore.tableExists(format.getTableKey(DataStore.Table.TABLE_SDK_CONFIG));
            for (DataStore.Table table : DataStore.Table.values()) {
                // Each table is checked in its own database, as storeOf picks it, and only missing
                // tables are created, so existing data survives a second initialize.
                if (!storeOf(table).tableExists(format.getTableKey(table))) {
                    storeOf(table).createTable(format.getTableKey(table));
                }
            }
            if (fresh) {
                // Runs after the loop, so TABLE_SDK_CONFIG exists to take the record, and a new
                // database then reports NO_PROTECTION from loadSecurityCategory.
                resetSecurityCategory(ChannelSlot.NO_PROTECTION);
            }
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    /**
     * True when initialize found no SDK database and made a new one.
     */
    public boolean isStorageReady() {
        // Stays as initialize left it; clearStorage does not change it.
        return fresh;
    }

    /**
     * True when device information acknowledged by the backend is stored.
     */
    public boolean isRegistered() throws ModelException {
        try {
            // Any record in the device information table counts, so storing only a push token, or
            // a category through storeSecurityCategory, makes this true.
            return sdkStore.countRecords(format.getTableKey(DataStore.Table.TABLE_DEVICE_INFO)) > 0;
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    /**
     * Empties every table, the LC message queue included.
     */
    public void clearStorage() throws ModelException {
        for (DataStore.Table table : DataStore.Table.values()) {
            // Tables are emptied one at a time, so a failure partway leaves the earlier ones empty
            // and the later ones untouched. The security category goes too, so
            // loadSecurityCategory then gives UNKNOWN.
            clearTable(table);
        }
    }

    public void clearDeviceInfo() throws ModelException {
        clearTable(DataStore.Table.TABLE_DEVICE_INFO);
    }

    private void clearTable(DataStore.Table table) throws ModelException {
        try {
            String name = format.getTableKey(table);
            // Empties a table by dropping and recreating it; if the create fails, the table stays
            // missing until the next initialize makes it.
            storeOf(table).dropTable(name);
            storeOf(table).createTable(name);
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    private RecordStore storeOf(DataStore.Table table) {
        // Only TABLE_LC_MESSAGES lives in the LC message database; every other table is in the SDK
        // database.
        return table == DataStore.Table.TABLE_LC_MESSAGES ? lcMessageStore : sdkStore;
    }

    /**
     * Writes a field as one named record, or deletes it when value is null. It always uses
     * sdkStore, so it serves only the tables storeOf maps there and never TABLE_LC_MESSAGES.
     */
    private void put(DataStore.Table table, DataField field, byte[] value) throws ModelException {
        try {
            String name = format.getTableKey(table);
            // For a deletion the record is still built, with an empty array, only to get its name.
            SimpleRecord record = format.buildPayload(field, value == null ? new byte[0] : value);
            if (value != null) {
                sdkStore.updateRecord(name, record);
            } else if (sdkStore.loadRecord(name, record.getName()) != null) {
                sdkStore.deleteRecord(name, record.getName());
            }
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    private byte[] get(DataStore.Table table, DataField field) throws ModelException {
        try {
            // The record name comes from format.getCertificateSubject for the field, so a value
            // put under buildPayload's name reads back only if both give the same name. A missing
            // record gives null.
            SimpleRecord record = sdkStore.loadRecord(format.getTableKey(table), format.getCertificateSubject(field));
            return record == null ? null : record.getData();
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    private void putString(DataStore.Table table, DataField field, String value) throws ModelException {
        try {
            // A null string becomes a null value, so put deletes the field.
            put(table, field, value == null ? null : Serializer.stringToBytes(value));
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    private String getString(DataStore.Table table, DataField field) throws ModelException {
        try {
            byte[] value = get(table, field);
            return value == null ? null : Serializer.bytesToString(value);
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    private void putLong(DataStore.Table table, DataField field, long value) throws ModelException {
        try {
            // A long is always written; a long field cannot be deleted through this method.
            put(table, field, Serializer.longToBytes(value));
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    // Security category: the storage's own, and the one in the device information.

    /**
     * UNKNOWN when it cannot be read.
     */
    public ChannelSlot loadSecurityCategory() {
        try {
            String value = getString(DataStore.Table.TABLE_SDK_CONFIG, DataField.kCurrentSecurityCategory);
            // A missing record gives UNKNOWN. A stored name that is not a ChannelSlot makes
            // valueOf throw, and the catch below turns that, like any store failure, into UNKNOWN
            // as well.
            return value == null ? ChannelSlot.UNKNOWN : ChannelSlot.valueOf(value);
        } catch (Exception e) {
            return ChannelSlot.UNKNOWN;
        }
    }

    public void resetSecurityCategory(ChannelSlot category) throws ModelException {
        // Writes the storage's own category into TABLE_SDK_CONFIG; storeSecurityCategory below
        // keeps a separate copy among the device information.
        putString(DataStore.Table.TABLE_SDK_CONFIG, DataField.kCurrentSecurityCategory, category.name());
    }

    public void storeSecurityCategory(ChannelSlot category) throws ModelException {
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kDeviceInfoSecurityCategory, category.name());
    }

    public ChannelSlot getSecurityCategory() throws ModelException {
        String value = getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kDeviceInfoSecurityCategory);
        // Unlike loadSecurityCategory, an unknown stored name is not caught here, and valueOf's
        // IllegalArgumentException reaches the caller.
        return value == null ? ChannelSlot.UNKNOWN : ChannelSlot.valueOf(value);
    }

    // The backend's certificates.

    public Certificate[] loadApiCertificates() throws ModelException {
        // Main certificate first, then the two backups; loadTestCertificates keeps the same order
        // for the non-production set.
        return loadCertificates(DataField.kCertProduction, DataField.kCertProduction_Backup_1, DataField.kCertProduction_Backup_2);
    }

    public Certificate[] loadTestCertificates() throws ModelException {
        return loadCertificates(DataField.kCertNonProduction, DataField.kCertNonProduction_Backup_1, DataField.kCertNonProduction_Backup_2);
    }

    private Certificate[] loadCertificates(DataField... fields) throws ModelException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Certificate[] certificates = new Certificate[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // The certificate text comes from format, not from the database. It is decoded
                // from Base64 to DER, parsed as X.509 and put in the same slot as its field.
                byte[] der = Base64.getDecoder().decode(format.getCertificate(fields[i]));
                certificates[i] = factory.generateCertificate(new ByteArrayInputStream(der));
            }
            return certificates;
        } catch (ModelException e) {
            // A ModelException passes through unchanged; any other failure, such as bad Base64 or
            // a certificate that does not parse, becomes INVALID_STORAGE_DATA.
            throw e;
        } catch (Exception e) {
            throw new ModelException(ErrorFactory.createError(SdkResult.INVALID_STORAGE_DATA, "Invalid certificate", e), e);
        }
    }

    // Neon files.

    public void storeFile(Credential file) throws ModelException {
        try {
            // Writes the record that format.buildCommand makes from the file into TABLE_FILES with
            // updateEntry.
            sdkStore.updateEntry(format.getTableKey(DataStore.Table.TABLE_FILES), format.buildCommand(file));
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    public void removeFile(Credential file) throws ModelException {
        try {
            String table = format.getTableKey(DataStore.Table.TABLE_FILES);
            // Checking first makes removing a file that is not stored a no-op.
            if (sdkStore.loadRecord(table, file.getRecordName()) != null) {
                sdkStore.deleteRecord(table, file.getRecordName());
            }
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    public ArrayList loadFiles() throws ModelException {
        try {
            ArrayList files = new ArrayList();
            for (Object record : sdkStore.loadRecords(format.getTableKey(DataStore.Table.TABLE_FILES))) {
                // Each record's data is read as JSON text and turned back into a Credential, so
                // one bad record fails the whole load.
                String json = Serializer.bytesToString(((DataRecord) record).getData());
                files.add(Credential.fromJson(new JSONObject(json)));
            }
            return files;
        } catch (BaseSdkException e) {
            // Store failures are caught first, so they keep their own error instead of becoming
            // INVALID_STORAGE_DATA below.
            throw new ModelException(e.getError(), e);
        } catch (Exception e) {
            throw new ModelException(ErrorFactory.createError(SdkResult.INVALID_STORAGE_DATA, "Invalid file record", e), e);
        }
    }

    // The LC messages queued for the backend: stored, marked pending, read, and removed once sent.

    public void storeLcMessage(DataPayload message) throws ModelException {
        try {
            // Inserted, not updated, so each call adds one more message to the queue, even an
            // identical one.
            lcMessageStore.insertRecord(format.getTableKey(DataStore.Table.TABLE_LC_MESSAGES), format.buildResponse(message));
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    /**
     * Marks the oldest messages, up to count, as pending; returns how many were marked.
     */
    public int markLcMessagePending(int count) throws ModelException {
        try {
            // Call this before loadPendingLcMessages and removePendingLcMessages, which both act
            // on the messages marked here.
            return lcMessageStore.markRecords(format.getTableKey(DataStore.Table.TABLE_LC_MESSAGES), count);
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    public JSONArray loadPendingLcMessages() throws ModelException {
        try {
            JSONArray messages = new JSONArray();
            List pending = lcMessageStore.loadPendingRecords(format.getTableKey(DataStore.Table.TABLE_LC_MESSAGES));
            for (Object record : pending) {
                // Each pending record's data is parsed as one JSON object and added in the order
                // the store returns them; a record that is not valid JSON fails the whole read.
                messages.put(new JSONObject(Serializer.bytesToString(((RangeRecord) record).getData())));
            }
            return messages;
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        } catch (Exception e) {
            throw new ModelException(ErrorFactory.createError(SdkResult.INVALID_STORAGE_DATA, "Invalid LC message record", e), e);
        }
    }

    /**
     * Removes the pending messages; returns how many were removed.
     */
    public int removePendingLcMessages() throws ModelException {
        try {
            // Only marked messages are deleted; the rest stay queued for a later marking.
            return lcMessageStore.deleteMarkedRecords(format.getTableKey(DataStore.Table.TABLE_LC_MESSAGES));
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    public int loadLcMessageCounter() throws ModelException {
        try {
            // Counts every queued message, marked or not.
            return lcMessageStore.countRecords(format.getTableKey(DataStore.Table.TABLE_LC_MESSAGES));
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    // Registration.

    public void storeStoredFlag(boolean registered) throws ModelException {
        try {
            // Stored under kIsRegistered as Serializer's boolean bytes. isRegistered does not read
            // this flag; it looks at the device information instead.
            put(DataStore.Table.TABLE_REGISTRATION, DataField.kIsRegistered, Serializer.booleanToBytes(registered));
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    public boolean loadStoredFlag() throws ModelException {
        try {
            return Serializer.bytesToBoolean(get(DataStore.Table.TABLE_REGISTRATION, DataField.kIsRegistered));
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    public void storeClientId(String mobileAppInstanceId) throws ModelException {
        putString(DataStore.Table.TABLE_REGISTRATION, DataField.kMobileInstanceId, mobileAppInstanceId);
    }

    public String loadClientId() throws ModelException {
        return getString(DataStore.Table.TABLE_REGISTRATION, DataField.kMobileInstanceId);
    }

    public void storeMobileAppId(long mobileAppId) throws ModelException {
        putLong(DataStore.Table.TABLE_REGISTRATION, DataField.kMobileAppId, mobileAppId);
    }

    /**
     * The mobile app id a new storage is started with.
     */
    public void storeRegistrationId(long mobileAppId) throws ModelException {
        // Writes the same kMobileAppId record as storeMobileAppId, so whichever call comes later
        // wins.
        storeMobileAppId(mobileAppId);
    }

    /**
     * 0 when none is stored.
     */
    public long loadMobileAppId() throws ModelException {
        try {
            byte[] value = get(DataStore.Table.TABLE_REGISTRATION, DataField.kMobileAppId);
            return value == null ? 0 : Serializer.bytesToLong(value);
        } catch (BaseSdkException e) {
            throw new ModelException(e.getError(), e);
        }
    }

    /**
     * The registration's key, handed to the plugin.
     */
    public void storeData(String key) throws ModelException {
        // Kept under kRegistrationDataKey; a null key deletes it.
        putString(DataStore.Table.TABLE_REGISTRATION, DataField.kRegistrationDataKey, key);
    }

    public String loadStoredData() throws ModelException {
        return getString(DataStore.Table.TABLE_REGISTRATION, DataField.kRegistrationDataKey);
    }

    // Device information.

    public void storePushToken(String token) throws ModelException {
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kPushToken, token);
    }

    public String loadPushToken() throws ModelException {
        return getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kPushToken);
    }

    public void storePushProvider(PushProvider provider) throws ModelException {
        // A null provider deletes the record, and loadPushProvider then gives
        // Defaults.defaultType.
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kPushType, provider == null ? null : provider.name());
    }

    public PushProvider loadPushProvider() throws ModelException {
        String value = getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kPushType);
        return value == null ? Defaults.defaultType : PushProvider.valueOf(value);
    }

    public void storeInterfaces(CardInfo interfaces) throws ModelException {
        // Kept under kBleSupported as the decimal text of CardInfo.serialize.
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kBleSupported,
                interfaces == null ? null : String.valueOf(CardInfo.serialize(interfaces)));
    }

    public CardInfo loadInterfaces() throws ModelException {
        String value = getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kBleSupported);
        if (value == null) {
            return null;
        }
        // Bits 1, 2 and 4 give the three constructor flags in order. For example, "5" is binary
        // 101, so the first and third flags are true and the second is false. Text that is not a
        // number throws NumberFormatException.
        int bits = Integer.parseInt(value);
        return new CardInfo((bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0);
    }

    public void storeOsType(CredentialList osType) throws ModelException {
        // Unlike the other setters, this one does not turn null into a deletion; osType.name()
        // needs a non-null value.
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kOsType, osType.name());
    }

    public CredentialList loadOsType() throws ModelException {
        String value = getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kOsType);
        return value == null ? Defaults.defaultMode : CredentialList.valueOf(value);
    }

    public void storeDeviceId(String deviceId) throws ModelException {
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kDeviceId, deviceId);
    }

    /**
     * The device id the backend has.
     */
    public String loadSerialNumber() throws ModelException {
        return getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kDeviceId);
    }

    public void storeFirmware(String sdkVersion) throws ModelException {
        // The SDK version goes under kSdkVersion and is read back by loadSdkVersion.
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kSdkVersion, sdkVersion);
    }

    public String loadSdkVersion() throws ModelException {
        return getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kSdkVersion);
    }

    public void storeModel(String phoneModel) throws ModelException {
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kPhoneModel, phoneModel);
    }

    /**
     * The phone model the backend has.
     */
    public String loadStatusString() throws ModelException {
        return getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kPhoneModel);
    }

    public void storeRegion(String osVersion) throws ModelException {
        // The OS version goes under kOsVersion and is read back by loadDeviceVersion.
        putString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kOsVersion, osVersion);
    }

    /**
     * The OS version the backend has.
     */
    public String loadDeviceVersion() throws ModelException {
        return getString(DataStore.Table.TABLE_DEVICE_INFO, DataField.kOsVersion);
    }
}
