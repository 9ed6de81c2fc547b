package com.telmerex.mobile.sdk.model;

/**
 * Security category: how the device protects the SDK's data.
 */
public enum ChannelSlot {
    /**
     * UNKNOWN opens the plugin database as NO_PROTECTION; the others map by name.
     */
    UNKNOWN(0),
    NONE(1),
    NO_PROTECTION(2),
    SW_PROTECTION(3),
    OS_PROTECTION(4),
    HW_PROTECTION(5);

    private final int value;

    ChannelSlot(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
