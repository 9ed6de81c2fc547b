/*
 * Runs Bluetooth LE discovery through the platform BluetoothLeScanner and feeds what it finds into
 * the BleDeviceScanner base class. Scans start with no filters in low-latency mode, and one
 * callback instance, obtained through getScanCallback, is both registered and later used to stop
 * the scan. Each result carrying raw advertisement bytes goes to onDeviceFound, and a platform
 * scan failure is logged and reported through onScanFailure.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.util.commons.util.logger.Logger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.ArrayList

/**
 * BLE device scanner based on the post Lollipop BluetoothLeScanner API.
 */
open class LollipopBleScanner(
    context: Context,
    technologyVersion: TechnologyVersion,
    bluetoothManager: BluetoothManager,
    blePermissionUtils: BlePermissionChecker,
) : BleDeviceScanner(
        context,
        technologyVersion,
        bluetoothManager,
        blePermissionUtils,
    ) {
    private val logger: Logger = LoggerFactory.getLogger(LollipopBleScanner::class.java)

    /**
     * Start a low latency Bluetooth LE scan without filters.
     */
    override fun startPlatformScan() {
        // When the adapter or its LE scanner is null, no scan starts and nothing is reported.
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val scanFilters: List<ScanFilter> = ArrayList()
        logger.debug("Starting post Lollipop scanning...")
        scanner?.startScan(scanFilters, scanSettings, getScanCallback())
    }

    /**
     * Stop the Bluetooth LE scan of devices.
     */
    override fun stopPlatformScan() {
        logger.debug("====== STOPPING Bluetooth Low Energy SCANNING ======")
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        // Android identifies the scan to stop by its callback object, so this must be the same
        // instance that startPlatformScan registered.
        scanner?.stopScan(getScanCallback())
    }

    /**
     * Callback that forwards scan results and scan failures to the base scanner.
     */
    private val scanCallback: ScanCallback =
        object : ScanCallback() {
            // Results without a scan record or its raw bytes are dropped; the rest pass RSSI,
            // device and record bytes to the base scanner.
            private fun processScanResult(result: ScanResult) {
                val rssi = result.rssi
                val device = result.device
                val scanRecord = result.scanRecord
                val recordBytes = scanRecord?.bytes
                if (scanRecord != null && recordBytes != null) {
                    onDeviceFound(rssi, device, recordBytes)
                }
            }

            // Batched results are handled one by one, exactly like single results.
            override fun onBatchScanResults(results: List<ScanResult>) {
                for (result in results) {
                    processScanResult(result)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                logger.trace("Scan failed with error code: $errorCode")
                onScanFailure()
            }

            override fun onScanResult(
                callbackType: Int,
                result: ScanResult,
            ) {
                super.onScanResult(callbackType, result)
                processScanResult(result)
            }
        }

    /**
     * An override must return the same instance on every call, since starting and stopping both
     * fetch the callback here.
     */
    open fun getScanCallback(): ScanCallback {
        return scanCallback
    }
}
