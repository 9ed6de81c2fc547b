package com.telmerex.mobile.sdk.types;

import com.telmerex.mobile.sdk.data.PushProvider;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;

/**
 * The phone's device information as the backend keeps it. A null field is not known or not to be
 * sent.
 */
public class DeviceInfoRecord {

    private final String deviceId;
    private final String firmware;
    private final String model;
    private final String region;
    private final PushProvider pushProvider;
    private final String pushToken;
    private final CardInfo interfaces;
    private final CredentialList osType;
    private final ChannelSlot securityCategory;
    /**
     * The only mutable field. It is not a constructor argument and stays false until setUpdated or
     * merge sets it.
     */
    private boolean updated;

    /**
     * @param deviceId the mobile app instance id
     * @param firmware the SDK's version
     * @param model the phone's model
     * @param region the phone's OS version
     */
    public DeviceInfoRecord(String deviceId, String firmware, String model, String region, PushProvider pushProvider,
                            String pushToken, CardInfo interfaces, CredentialList osType, ChannelSlot securityCategory) {
        this.deviceId = deviceId;
        this.firmware = firmware;
        this.model = model;
        this.region = region;
        this.pushProvider = pushProvider;
        this.pushToken = pushToken;
        this.interfaces = interfaces;
        this.osType = osType;
        this.securityCategory = securityCategory;
    }

    /**
     * The fields of {@code over} that are set, over those of {@code base}. Either may be null.
     */
    public static DeviceInfoRecord merge(DeviceInfoRecord base, DeviceInfoRecord over) {
        if (base == null || over == null) {
            // With either side null, the other instance itself comes back, not a copy. Both null
            // gives null.
            return base == null ? over : base;
        }
        // Field by field, a non-null value in over wins: an over with only a new pushToken keeps
        // all of base's other fields. An empty string is not null, so it still replaces base's
        // value.
        DeviceInfoRecord merged = new DeviceInfoRecord(
                pick(over.deviceId, base.deviceId), pick(over.firmware, base.firmware),
                pick(over.model, base.model), pick(over.region, base.region),
                pick(over.pushProvider, base.pushProvider), pick(over.pushToken, base.pushToken),
                pick(over.interfaces, base.interfaces), pick(over.osType, base.osType),
                pick(over.securityCategory, base.securityCategory));
        // The merged record is marked updated if either input was.
        merged.updated = base.updated || over.updated;
        return merged;
    }

    private static <T> T pick(T over, T base) {
        return over != null ? over : base;
    }

    /**
     * True when the record is marked updated, which is when it differs from what the backend has.
     */
    public boolean isChanged() {
        return updated;
    }

    /**
     * A registered device has a mobile app instance id.
     */
    public boolean isRegistered() {
        // An empty id counts as unregistered, the same as null.
        return deviceId != null && !deviceId.isEmpty();
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getModel() {
        return model;
    }

    public String getRegion() {
        return region;
    }

    public PushProvider getPushProvider() {
        return pushProvider;
    }

    public String getPushToken() {
        return pushToken;
    }

    public CardInfo getInterfaces() {
        return interfaces;
    }

    public CredentialList getOsType() {
        return osType;
    }

    public ChannelSlot getSecurityCategory() {
        return securityCategory;
    }
}
