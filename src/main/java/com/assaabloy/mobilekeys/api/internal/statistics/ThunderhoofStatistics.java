package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.Gson;

import java.util.Map;

/**
 * What the server knows of this device model: which ways of opening were verified on it (by
 * opening type name, and "NFC") and the RSSI sensitivity it needs.
 */
public final class ThunderhoofStatistics {

    /**
     * The one key that is not an OpeningType name.
     */
    private static final String NFC = "NFC";

    private final Map<String, Boolean> supported;
    private final String rssiCompensation;

    public ThunderhoofStatistics(Map<String, Boolean> supported, String rssiCompensation) {
        this.supported = supported;
        this.rssiCompensation = rssiCompensation;
    }

    public static ThunderhoofStatistics fromJson(String json) {
        // Gson fills the final fields without calling the constructor, and an absent field stays
        // null, hence the null checks below. Null or empty JSON gives null, not an object.
        return new Gson().fromJson(json, ThunderhoofStatistics.class);
    }

    public boolean supportsNfc() {
        // A missing key, a null value and false all mean unsupported.
        return supported != null && Boolean.TRUE.equals(supported.get(NFC));
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return supported != null && Boolean.TRUE.equals(supported.get(openingType.name()));
    }

    /** NORMAL when the server gave none. */
    public RssiSensitivity rssiCompensation() {
        // valueOf throws IllegalArgumentException for any string other than exactly HIGH or
        // NORMAL, case included.
        return rssiCompensation == null ? RssiSensitivity.NORMAL : RssiSensitivity.valueOf(rssiCompensation);
    }
}
