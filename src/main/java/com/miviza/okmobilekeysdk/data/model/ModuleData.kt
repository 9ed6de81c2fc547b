/*
 * Holds a mutable BLE scan result, an RSSI value, a room string and a peripheral.
 */
package com.miviza.okmobilekeysdk.data.model

import android.bluetooth.le.ScanResult

import com.miviza.okdrksdk.blessed.BluetoothPeripheral

data class ModuleData(
    var scanResult: ScanResult?,
    var rssi: Int,
    var room: String?,
    var blutoothperiferal: BluetoothPeripheral?
)
