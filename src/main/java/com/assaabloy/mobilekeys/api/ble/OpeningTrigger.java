package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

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

    /**
     * Asked as a reader is heard: how to open it now, or null to leave it. By default a reader
     * that is in proximity is opened so.
     *
     * @param readersInProximity the readers in proximity now, strongest first
     */
    default OpeningType openingFor(Reader reader, List<Reader> readersInProximity) {
        // contains relies on Reader's equals. A reader not in the list gives null and is left
        // alone.
        return readersInProximity.contains(reader) ? OpeningType.PROXIMITY : null;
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
