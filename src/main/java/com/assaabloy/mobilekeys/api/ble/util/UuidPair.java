/*
 * Wraps one service UUID as a value: equality and hashing follow that UUID alone, so instances
 * work as map keys and set members.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import java.util.UUID;

/**
 * The BLE UUIDs under which a lock service code is found.
 */
public final class UuidPair {

    private final UUID serviceUuid;

    public UuidPair(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null, so equals(null) is false.
        return other instanceof UuidPair && serviceUuid.equals(((UuidPair) other).serviceUuid);
    }

    @Override
    public int hashCode() {
        return serviceUuid.hashCode();
    }
}
