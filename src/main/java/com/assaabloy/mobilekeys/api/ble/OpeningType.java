package com.assaabloy.mobilekeys.api.ble;

/**
 * The gesture that opens a reader: holding the phone to it, walking up to it, or twisting the
 * phone.
 */
public enum OpeningType {
    /**
     * name() is also the key looked up in ThunderhoofStatistics' supported map, so renaming a
     * constant changes that lookup.
     */
    PROXIMITY,
    SEAMLESS,
    MOTION
}
