/*
 * Implements the DataStore hooks with fixed lookup tables and JSON serialization. Each DataField
 * or Table value goes through a switch to a constant name string or an integer code. The string
 * lookups throw DataException for unmapped values, while the integer lookups fall back to 0x2710.
 * Credentials and payloads are turned into JSON with org.json, encoded as UTF-8 bytes and wrapped
 * in DataRecord or RangeRecord objects, and failures in those conversions are rethrown as
 * DataException with GENERAL_ERROR. buildPayload names its SimpleRecord through
 * getCertificateSubject, so a field needs an entry there before it can be stored that way.
 */
package com.telmerex.mobile.sdk.store;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.DataPayload;
import com.telmerex.mobile.sdk.model.DataRecord;
import com.telmerex.mobile.sdk.model.RangeRecord;
import com.telmerex.mobile.sdk.model.SimpleRecord;
import com.telmerex.mobile.sdk.common.ApduCommand2;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import org.json.JSONObject;

/**
 * Final and package-private, so it can only be reached from inside the store package, through the
 * DataStore methods it overrides.
 */
final class JsonDataFormat extends DataStore {

    @Override
    void load(final ApduCommand2 response) {
    }

    @Override
    void save(final ApduCommand2 command) {
    }

    /**
     * Maps only the seven ...MagicWord fields to a constant. Every other DataField, including the
     * version, IV and key fields, reaches the default branch and throws a DataException with
     * GENERAL_ERROR.
     */
    @Override
    String getCertificateAlias(DataField field) throws DataException {

        String alias;
        switch (field) {
            case kSdkConfigDataMagicWord:
                alias = "WMJYL";
                break;
            case kFileDataMagicWord:
                alias = "HHPHM";
                break;
            case kRegistrationDataMagicWord:
                alias = "RYIBO";
                break;
            case kBleConfigDataMagicWord:
                alias = "YNCRK";
                break;
            case kDeviceInfoDataMagicWord:
                alias = "BEXKM";
                break;
            case kCertDataMagicWord:
                alias = "IXPZN";
                break;
	        case kLcMessageDataMagicWord:
                alias = "FJEAI";
                break;

            default:
                ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "error");
                throw new DataException(error);
        }

        return alias;
    }

    /**
     * Never looks at field: every call throws a DataException with GENERAL_ERROR, so callers get
     * the exception instead of a version number.
     */
    @Override
    int getCertificateVersion(DataField field) throws DataException {
        ErrorInfo e = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Not implemented in V2.3");
        throw new DataException(e);
    }

    /**
     * Covers the widest set of fields: the version, magic word, IV, key version and key field of
     * each of the seven data groups, plus the single certificate, registration and device-info
     * fields below. Any other field throws DataException. buildPayload uses the result as the
     * record name, e.g. kFileDataIv gives the name GNMUQ.
     */
    @Override
    String getCertificateSubject(DataField field) throws DataException {

        String alias;
        switch (field) {
            case kSdkConfigDataVersion:
                alias = "CDVHX";
                break;
            case kRegistrationDataVersion:
                alias = "WSMMZ";
                break;
            case kFileDataVersion:
                alias = "TSRIU";
                break;
            case kBleConfigDataVersion:
                alias = "YONUT";
                break;
            case kDeviceInfoDataVersion:
                alias = "ZNWRW";
                break;
            case kCertDataVersion:
                alias = "BOFAJ";
                break;
		    case kLcMessageDataVersion:
			    alias = "YBTKZ";
			    break;

            // The magic-word names here differ from the ones getCertificateAlias returns for the
            // same fields, e.g. kSdkConfigDataMagicWord gives TOLYM here but WMJYL there, so the
            // two lookups cannot be swapped.
            case kSdkConfigDataMagicWord:
                alias = "TOLYM";
                break;
            case kFileDataMagicWord:
                alias = "VVZMW";
                break;
            case kRegistrationDataMagicWord:
                alias = "NJRLJ";
                break;
            case kBleConfigDataMagicWord:
                alias = "YMKXY";
                break;
            case kDeviceInfoDataMagicWord:
                alias = "QTJQP";
                break;
            case kCertDataMagicWord:
                alias = "TYVEI";
                break;
		    case kLcMessageDataMagicWord:
                alias = "ZXTAF";
                break;

            case kSdkConfigDataIv:
                alias = "VZZGG";
                break;
            case kFileDataIv:
                alias = "GNMUQ";
                break;
            case kRegistrationDataIv:
                alias = "GBDEJ";
                break;
            case kBleConfigDataIv:
                alias = "YBHEY";
                break;
            case kDeviceInfoDataIv:
                alias = "OMXXQ";
                break;
            case kCertDataIv:
                alias = "XLMUM";
                break;
		    case kLcMessageDataIv:
                alias = "NJSGS";
                break;

            case kSdkConfigDataKeyVersion:
                alias = "FSKSV";
                break;
            case kFileDataKeyVersion:
                alias = "OYRDM";
                break;
            case kRegistrationDataKeyVersion:
                alias = "FFHBZ";
                break;
            case kBleConfigDataKeyVersion:
                alias = "DBIYD";
                break;
            case kDeviceInfoDataKeyVersion:
                alias = "YZIRQ";
                break;
            case kCertDataKeyVersion:
                alias = "ZZATF";
                break;
		    case kLcMessageDataKeyVersion:
                alias = "ZGUKU";
                break;

            case kSdkConfigDataKey:
                alias = "FNCXI";
                break;
            case kFileDataKey:
                alias = "HLZGL";
                break;
            case kRegistrationDataKey:
                alias = "LDDAB";
                break;
            case kBleConfigDataKey:
                alias = "SSCVY";
                break;
            case kDeviceInfoDataKey:
                alias = "EATIO";
                break;
            case kCertDataKey:
                alias = "FILCM";
                break;
		    case kLcMessageDataKey:
                alias = "MVPPR";
                break;

            // The fields from here on have no per-group counterpart and each map to a single name.
            case kCurrentSecurityCategory:
                alias = "FEFLA";
                break;

            // kCertProduction and its two _Backup_ variants each get a separate name, as do the
            // non-production fields below.
            case kCertProduction:
                alias = "UZWEW";
                break;
            case kCertProduction_Backup_1:
                alias = "AOSMK";
                break;
            case kCertProduction_Backup_2:
                alias = "FCMCZ";
                break;

            case kCertNonProduction:
                alias = "FIYJZ";
                break;
            case kCertNonProduction_Backup_1:
                alias = "CEASO";
                break;
            case kCertNonProduction_Backup_2:
                alias = "KMQUI";
                break;

            case kIsRegistered:
                alias = "FBOAO";
                break;

            case kBleRegistered:
                alias = "HLSJL";
                break;
            case kHceRegistered:
                alias = "IKOZH";
                break;

            case kMobileInstanceId:
                alias = "UWXTR";
                break;
            case kMobileAppId:
                alias = "TXXGD";
                break;
            case kDeviceId:
                alias = "RZCGT";
                break;
            case kBleRole:
                alias = "FHZOD";
                break;
            case kRSSI:
                alias = "CCWFM";
                break;
            case kBlePowerLevel:
                alias = "CDTRZ";
                break;
            case kPhoneVendor:
                alias = "TQSCU";
                break;
            case kPhoneModel:
                alias = "FPUIB";
                break;
            case kOsVersion:
                alias = "NIAPE";
                break;
            case kSdkVersion:
                alias = "IGSPQ";
                break;
            case kPushType:
                alias = "QBQDJ";
                break;
            case kPushToken:
                alias = "HUEJX";
                break;
            case kBleSupported:
                alias = "UEJZW";
                break;
            case kHceSupported:
                alias = "XXAHE";
                break;
            case kOsType:
                alias = "LXQNF";
                break;
            case kDeviceInfoSecurityCategory:
                alias = "TQMPA";
                break;

            // Reached by any DataField not listed above. Throwing here means buildPayload never
            // builds a SimpleRecord for an unmapped field.
            default:
                ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "error");
                throw new DataException(error);
        }

        return alias;
    }

    /**
     * Returns a group number for each ...DataVersion field: 1 SDK config, 2 registration, 3 files,
     * 4 cert data, 5 BLE config, 6 device info, 7 LC messages. These match getTableId for the same
     * group, e.g. kFileDataVersion and TABLE_FILES both give 0x03.
     */
    @Override
    int getCertificateFlags(final DataField field) {

        final int tag;
        switch (field) {
            case kSdkConfigDataVersion:
                tag = 0x01;
                break;
            case kFileDataVersion:
                tag = 0x03;
                break;
            case kRegistrationDataVersion:
                tag = 0x02;
                break;
            case kBleConfigDataVersion:
                tag = 0x05;
                break;
            case kDeviceInfoDataVersion:
                tag = 0x06;
                break;
            case kCertDataVersion:
                tag = 0x04;
                break;
	        case kLcMessageDataVersion:
                tag = 0x07;
                break;

            // Unlike the string lookups, this never throws. Any other field, including magic words
            // and keys, yields 0x2710 (10000 decimal), so callers have to compare against that
            // value to detect an unmapped field.
            default:
                tag = 0x2710;
                break;
        }

        return tag;
    }


    /**
     * Uses the same 1 to 7 numbering as getCertificateFlags but is keyed on the ...MagicWord
     * fields, e.g. kCertDataMagicWord returns 0x04 just as kCertDataVersion does there. Other
     * fields also fall back to 0x2710.
     */
    @Override
    int getCertificateLength(final DataField field) {
        final int magic;
        switch (field) {
            case kSdkConfigDataMagicWord:
                magic = 0x01;
                break;
            case kFileDataMagicWord:
                magic = 0x03;
                break;
            case kRegistrationDataMagicWord:
                magic = 0x02;
                break;
            case kBleConfigDataMagicWord:
                magic = 0x05;
                break;
            case kDeviceInfoDataMagicWord:
                magic = 0x06;
                break;
            case kCertDataMagicWord:
                magic = 0x04;
                break;
	        case kLcMessageDataMagicWord:
                magic = 0x07;
                break;
            default:
                magic = 0x2710;
                break;
        }
        return magic;
    }

    /**
     * Validates before serializing, so an invalid credential never reaches the JSON step. The JSON
     * text is stored as UTF-8 bytes under the credential's record name. Every exception is caught
     * and rethrown as a DataException that keeps the cause, including a NullPointerException from
     * a null credential.
     */
    @Override
    DataRecord buildCommand(final Credential credential) throws DataException {

        try {
            credential.validate();

            final JSONObject json = Credential.toJson(credential);

            // getBytes with a charset name declares UnsupportedEncodingException, which the broad
            // catch below also covers.
            final byte[] bytes = json.toString().getBytes("UTF-8");
            String type = credential.getRecordName();
            DataRecord record = new DataRecord(type, bytes);
            return record;

        } catch (Exception e) {
            ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error", e);
            throw new DataException(error, e);
        }

    }

    /**
     * Passes bytes to the SimpleRecord constructor unchanged. Only the name lookup can fail,
     * through getCertificateSubject's DataException; e.g. kFileDataKey produces a SimpleRecord
     * named HLZGL.
     */
    @Override
    SimpleRecord buildPayload(final DataField field, final byte[] bytes) throws DataException {

        String name = getCertificateSubject(field);
        SimpleRecord data = new SimpleRecord(name, bytes);
        return data;
    }

    @Override
    RangeRecord buildResponse(DataPayload payload) throws DataException {

        try {
            final JSONObject json = DataPayload.toJson(payload);

            final byte[] bytes = json.toString().getBytes("UTF-8");
            // The range spans the whole encoded text, e.g. a 42-byte JSON string gives
            // RangeRecord(0, 42, bytes, new byte[0]).
            RangeRecord record = new RangeRecord(0, bytes.length, bytes, new byte[0]);
            return record;
        } catch (Exception e) {
            ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error", e);
            throw new DataException(error, e);
        }
    }

    /**
     * Numbers the seven tables 1 to 7, the same numbers getCertificateFlags and
     * getCertificateLength give each group's version and magic-word fields. Unknown tables get
     * 0x2710 instead of an exception.
     */
    @Override
    int getTableId(Table table) {

        final int tableId;
        switch (table) {
            case TABLE_SDK_CONFIG:
                tableId = 0x01;
                break;
            case TABLE_REGISTRATION:
                tableId = 0x02;
                break;
            case TABLE_FILES:
                tableId = 0x03;
                break;
            case TABLE_CERT_DATA:
                tableId = 0x04;
                break;
            case TABLE_BLE_CONFIG:
                tableId = 0x05;
                break;
            case TABLE_DEVICE_INFO:
                tableId = 0x06;
                break;
	        case TABLE_LC_MESSAGES:
                tableId = 0x07;
                break;

            default:
                tableId = 0x2710;
                break;
        }
        return tableId;
    }

    /**
     * Each table has its own fixed key string. Unlike getTableId, an unmapped table throws
     * DataException here with the message table not found.
     */
    @Override
    String getTableKey(Table table) throws DataException {
        String key;

        switch (table) {
            case TABLE_SDK_CONFIG:
                key = "JDRJK";
                break;
            case TABLE_FILES:
                key = "TPBYN";
                break;
            case TABLE_REGISTRATION:
                key = "LHTEG";
                break;
            case TABLE_CERT_DATA:
                key = "JPXBG";
                break;
            case TABLE_BLE_CONFIG:
                key = "HVGAO";
                break;
            case TABLE_DEVICE_INFO:
                key = "RUNWC";
                break;
	        case TABLE_LC_MESSAGES:
                key = "OWPAC";
                break;

            default:
                ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "table not found");
                throw new DataException(error);
        }
        return key;
    }
}
