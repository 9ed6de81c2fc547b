package com.telmerex.mobile.sdk.lib;

import com.telmerex.mobile.sdk.blelib.BleLibState;

import java.util.UUID;

/**
 * What the HCE library tells the plugin: its state, AIDs that went on or off, the APDUs a reader
 * sends, and a reader that left.
 */
public interface BleConfig {

    void onHceActivated(LibSource source, long ref, BleReader idMode);

    void onHceDeactivated(LibSource source, long ref, BleReader idMode);

    /**
     * Carries one APDU from a reader; transportId tells readers apart.
     */
    void onHceDataReceived(LibSource source, long ref, BleReader idMode, byte[] data, UUID transportId);

    void onHceInterfaceState(LibSource source, BleLibState state);

    /**
     * A reader met on an interface, with its role.
     */
    void onDeviceFound(UUID deviceId, BleDevice bleRole);
}
