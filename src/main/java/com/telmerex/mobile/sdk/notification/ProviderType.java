package com.telmerex.mobile.sdk.notification;

/**
 * Push service of the push id as the backend's requests carry it.
 */
public enum ProviderType {
    /**
     * Requests carry getValue, not the ordinal, so reordering changes nothing.
     */
    NONE(0),
    FCM(1),
    GCM(2);

    private final int value;

    ProviderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
