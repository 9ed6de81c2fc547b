package com.utc.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/** Stand-in for Onity's DirectKey framework (trframework): a lock seen by discovery, named as it advertises. */
public class TRDevice {
    final BluetoothDevice device;
    private final String deviceName;

    TRDevice(ScanResult result) {
        device = result.getDevice();
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        deviceName = name == null ? "" : name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The lock's Bluetooth address. */
    public String getSerialNumber() {
        return device.getAddress();
    }
}
