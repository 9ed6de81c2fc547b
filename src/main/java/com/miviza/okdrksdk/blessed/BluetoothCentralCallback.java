package com.miviza.okdrksdk.blessed;

import android.bluetooth.le.ScanResult;

/**
 * Events of a BluetoothCentral, delivered on the central's Handler. Every method does nothing
 * unless overridden.
 */
public abstract class BluetoothCentralCallback {
    /**
     * Posted once the link is up, before service discovery has finished.
     */
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    /**
     * status is the GATT status Android reported for the attempt.
     */
    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
    }

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    /**
     * Called once a scan has been stopped.
     */
    public void onScannedStop() {
    }
}
