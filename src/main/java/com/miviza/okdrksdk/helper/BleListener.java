package com.miviza.okdrksdk.helper;

import android.bluetooth.le.ScanResult;

import com.miviza.okdrksdk.blessed.BluetoothPeripheral;

/**
 * What BleHandler reports to the one listener it keeps.
 */
public interface BleListener {
    /** The first notify packet of a connection arrived; the nonce is on the connected peripheral. */
    void onNonce();

    /** A later notify packet: reason is "opened" or "closed", success whether the lock opened. */
    void onFeedback(String reason, boolean success);

    /**
     * OpenKeyManager reports the door as not found when the scan stops with no peripheral
     * connected.
     */
    void onScanStopped();

    /**
     * OpenKeyManager scans again unless this attempt's outcome was already reported.
     */
    void onRetryCall(int status);

    void onDeviceList(ScanResult scanResult, BluetoothPeripheral peripheral);

    void onEcuDeviceList(ScanResult scanResult, BluetoothPeripheral peripheral);

    /** battery is the 2-byte value in hex; isOpen is "true" or "false". */
    void onBatteryUpdate(String battery, String isOpen);
}
