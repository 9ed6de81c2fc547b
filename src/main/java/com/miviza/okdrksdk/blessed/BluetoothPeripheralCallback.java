package com.miviza.okdrksdk.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of one connected BluetoothPeripheral, delivered on the central's Handler. Every method
 * does nothing unless overridden.
 */
public abstract class BluetoothPeripheralCallback {
    /**
     * Overrides run on the central's Handler, so slow work in one delays every later event of the
     * peripheral.
     */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }
}
