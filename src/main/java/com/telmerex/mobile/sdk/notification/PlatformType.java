package com.telmerex.mobile.sdk.notification;

/**
 * Operating system of the phone as the backend's requests carry it.
 */
public enum PlatformType {
    /**
     * Requests carry getValue, not the ordinal, so reordering changes nothing.
     */
    NONE(0),
    ANDROID(1),
    IOS(2);

    private final int value;

    PlatformType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
