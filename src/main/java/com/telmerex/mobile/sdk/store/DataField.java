/*
 * Names each value the SDK's store keeps: a version, magic word, iv, key version and key for each
 * of seven data groups, then the security category, certificates, registration flags and device
 * information.
 */
package com.telmerex.mobile.sdk.store;

/**
 * The values the SDK's store holds, each under the record name DataStore gives it.
 */
public enum DataField {
    /**
     * Each group line keeps the same five-field order.
     */
    kSdkConfigDataVersion, kSdkConfigDataMagicWord, kSdkConfigDataIv, kSdkConfigDataKeyVersion, kSdkConfigDataKey,
    kRegistrationDataVersion, kRegistrationDataMagicWord, kRegistrationDataIv, kRegistrationDataKeyVersion, kRegistrationDataKey,
    kFileDataVersion, kFileDataMagicWord, kFileDataIv, kFileDataKeyVersion, kFileDataKey,
    kBleConfigDataVersion, kBleConfigDataMagicWord, kBleConfigDataIv, kBleConfigDataKeyVersion, kBleConfigDataKey,
    kDeviceInfoDataVersion, kDeviceInfoDataMagicWord, kDeviceInfoDataIv, kDeviceInfoDataKeyVersion, kDeviceInfoDataKey,
    kCertDataVersion, kCertDataMagicWord, kCertDataIv, kCertDataKeyVersion, kCertDataKey,
    kLcMessageDataVersion, kLcMessageDataMagicWord, kLcMessageDataIv, kLcMessageDataKeyVersion, kLcMessageDataKey,
    kCurrentSecurityCategory,
    /**
     * loadCertificates reads each triple in this order, main first, as Base64 X.509 certificates.
     */
    kCertProduction, kCertProduction_Backup_1, kCertProduction_Backup_2,
    kCertNonProduction, kCertNonProduction_Backup_1, kCertNonProduction_Backup_2,
    kIsRegistered, kBleRegistered, kHceRegistered,
    kMobileInstanceId, kMobileAppId, kDeviceId, kBleRole, kRSSI, kBlePowerLevel,
    kPhoneVendor, kPhoneModel, kOsVersion, kSdkVersion, kPushType, kPushToken,
    kBleSupported, kHceSupported, kOsType, kDeviceInfoSecurityCategory
}
