package com.telmerex.mobile.sdk.connection;

import android.bluetooth.BluetoothDevice;

/**
 * Hears of readers the BLE engine meets and loses.
 */
public interface DeviceListener {

    void onDeviceFound(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);
}
