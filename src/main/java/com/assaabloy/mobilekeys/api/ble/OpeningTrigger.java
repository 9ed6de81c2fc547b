package com.assaabloy.mobilekeys.api.ble;

/**
 * Decides when a reader in range is opened. By default a trigger opens over BLE only.
 */
public interface OpeningTrigger {

    default ConnectionMode getConnectionMode() {
        return ConnectionMode.BLE_ONLY;
    }

    /** When a reader is opened over the network; null means whenever the network can be used. */
    default NetworkCondition getNetworkCondition() {
        return null;
    }

    /** Whether an opening goes on over BLE after a failed network opening. */
    default boolean failedNetworkShouldFallbackToBle() {
        return true;
    }

    enum ConnectionMode {
        BLE_ONLY,
        NETWORK_ONLY,
        /** The network where it can be used, BLE otherwise. */
        NETWORK_AND_BLE
    }

    interface NetworkCondition {
        boolean shoudlUseNetwork(Reader reader);
    }
}
