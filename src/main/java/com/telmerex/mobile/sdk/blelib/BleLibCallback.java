/*
 * Declares the calls the BLE library makes into the plugin for either role: connection changes,
 * advertisements seen, data from a reader with or without an answer, interface state, activation,
 * and connection errors.
 */
package com.telmerex.mobile.sdk.blelib;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.lib.BleDevice;
import com.telmerex.mobile.sdk.lib.BleReader;

import java.util.UUID;

/**
 * What the BLE library tells the plugin. onDeviceFound reports a reader that disconnected,
 * onConnecting one that connected.
 */
public interface BleLibCallback {

    void onDeviceFound(UUID deviceId, BleDevice bleRole);

    void onConnecting(UUID deviceId, BleDevice bleRole);

    void onAdvertisement(BleDevice bleRole, byte[] data, boolean telmerexTlv, long ref, int rssi, int fwVersion, UUID deviceUuid, BluetoothDevice device);

    void onBleDataReceived(BleDevice bleRole, long ref, BleReader idMode, byte[] data, UUID uuid);

    void onBleInterfaceState(BleDevice bleRole, BleLibState state);

    /**
     * Unlike onBleDataReceived, this returns bytes: the answer to the data the reader sent.
     */
    byte[] exchangeBleData(BleDevice bleRole, long ref, BleReader idMode, byte[] data, UUID uuid);

    void onBleActivated(BleDevice bleRole, long ref, BleReader idMode);

    void onBleDeactivated(BleDevice bleRole, long ref, BleReader idMode);

    void onConnectionError(BleErrorCode error, String message, UUID transportId, BleDevice bleRole);
}
