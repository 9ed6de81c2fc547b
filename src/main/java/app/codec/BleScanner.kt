/*
 * Runs a Bluetooth LE scan filtered to lock service UUIDs and forwards each result as a record
 * with an adjusted RSSI. onStart and onStop set the enabled flag and call restartScan; startScan
 * then picks a scan mode from that flag and the configured ScanMode. It builds one filter per lock
 * UUID and registers a ScanResultCallback. The callback posts each result to the runner, which
 * builds the record, passes it to dispatchResult and recycles it. stopScan unregisters the stored
 * callback.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

import com.assaabloy.mobilekeys.api.ble.ScanMode

import java.util.Collections
import java.util.TreeMap

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(21)
open class BleScanner(
    context: Context,
    runner: BleScanRunner,
    policy: ScanPolicy,
    settings: ScannerSettings
) : BaseScanner(context, runner, policy, settings), CacheStats {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BleScanner::class.java)

        // Lowest RSSI of each band -> correction added to the measured RSSI
        private val rssiTable = TreeMap<Int, Int>().apply {
            put(-70, 1)
            put(-43, 10)
            put(-46, 9)
            put(-49, 8)
            put(-52, 7)
            put(-55, 6)
            put(-58, 5)
            put(-61, 4)
            put(-64, 3)
            put(-67, 2)
            put(Int.MIN_VALUE, 0)
        }

        /**
         * Returns the correction for the greatest key strictly below rssi, so a value exactly on a
         * key belongs to the band underneath it. For example, -43 gives 9, not 10.
         */
        fun lookupCorrection(rssi: Int): Int {
            val mapEntry = rssiTable.lowerEntry(rssi)
            return mapEntry.value
        }

        /**
         * Orders results by ascending RSSI, so the weakest signal comes first.
         */
        private val rssiComparator: Comparator<ScanResult> = object : Comparator<ScanResult> {
            override fun compare(scanResult: ScanResult, scanResult2: ScanResult): Int {
                return scanResult.getRssi() - scanResult2.getRssi()
            }
        }
    }

    /**
     * Set by onStart and cleared by onStop. startScan passes it to resolveScanMode to choose
     * between balanced and low-power scanning.
     */
    private var enabled = false
    private var callback: ScanCallback? = null
    /**
     * Mode of the last scan that started successfully. startScan compares it with the new mode to
     * skip a restart while paused.
     */
    private var lastMode = 0

    val isEnabled: Boolean get() = enabled
    val lastScanMode: Int get() = lastMode

    override fun onStart() {
        enabled = true
        restartScan()
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun onStop() {
        enabled = false
        restartScan()
    }

    override fun canStart(): Boolean {
        return isAvailable() && !isPaused()
    }

    @Throws(SecurityException::class)
    override fun stopScan(): Boolean {
        // The callback is cleared only when a scanner is available to stop it. The method returns
        // true in every case.
        val cb = callback
        if (cb != null) {
            val scanner = leScanner
            if (scanner != null) {
                scanner.stopScan(cb)
                callback = null
            }
        }
        return true
    }

    /**
     * Report delay 0 asks Android to deliver each result as soon as it is found, rather than
     * batching results.
     */
    open fun createSettingsBuilder(scanMode: Int): ScanSettings.Builder {
        return ScanSettings.Builder()
            .setScanMode(scanMode)
            .setReportDelay(0)
    }

    override fun release() {
        stopScan()
    }

    override fun startScan(): Boolean {
        try {
            val mode = resolveScanMode(enabled)
            // While paused, a restart with an unchanged mode does nothing and reports false.
            if (isPaused() && mode == lastMode) {
                return false
            }
            val scanner = leScanner
            if (scanner == null) {
                return false
            }
            val lockUuids = scanConfig.lockServiceCodeUuids()
            lockUuids.keys
            // One builder is reused for all filters. Each build() captures the service UUID set
            // just before it.
            val filterBuilder = scanConfig.scanFilterBuilder() ?: ScanFilter.Builder()
            val uuidsValues = lockUuids.values
            val serviceIdsList = ArrayList<ScanFilter>()
            for (uuidsValue in uuidsValues) {
                serviceIdsList.add(
                    filterBuilder.setServiceUuid(ParcelUuid(
                        uuidsValue.getServiceUuid()
                    )).build()
                )
            }
            // Settings from scanConfig take precedence; without them, the default builder applies
            // the resolved mode.
            val scanSettings: ScanSettings = scanConfig.scanSettings() ?: createSettingsBuilder(mode).build()
            val newCallback = ScanResultCallback()
            // The callback is stored before scanning starts, so stopScan can unregister it.
            callback = newCallback
            scanner.startScan(serviceIdsList, scanSettings, newCallback)
            lastMode = mode
            return true
        } catch (securityException: SecurityException) {
            securityException.message
            return false
        } catch (exception: Exception) {
            exception.message
            return false
        }
    }

    /**
     * Returns the Android ScanSettings mode constants. OPTIMIZE_PERFORMANCE gives 2 (low latency).
     * OPTIMIZE_POWER_CONSUMPTION gives 1 (balanced) when scanning is enabled and 0 (low power)
     * otherwise. Any other mode throws UnsupportedOperationException, which startScan catches and
     * turns into false.
     */
    private fun resolveScanMode(balanced: Boolean): Int {
        val mode = scanConfig.scanMode()
        when (mode) {
            ScanMode.OPTIMIZE_PERFORMANCE -> return 2
            ScanMode.OPTIMIZE_POWER_CONSUMPTION -> return if (balanced) 1 else 0
            else -> throw UnsupportedOperationException(
                StringCipher.decode(
                    "",
                    (SecondarySeed.value() xor 0x10713c89).toChar(),
                    (PrimarySeed.value() xor 0x286f93b6).toChar()
                )
            )
        }
    }

    override fun shutdown() {
        stopScan()
    }

    /**
     * The adapter is queried on every access rather than cached.
     */
    private val leScanner: BluetoothLeScanner?
        get() {
            val adapter = getBluetoothAdapter()
            return adapter.getBluetoothLeScanner()
        }

    private inner class ScanResultCallback : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Work is posted to the runner, so record building and dispatch run there rather than
            // on the Bluetooth callback thread.
            runner.post(object : Runnable {
                override fun run() {
                    try {
                        val device = result.getDevice()
                        val correctedRssi = lookupCorrection(
                            result.getRssi()
                        ) + result.getRssi()
                        val address = device.getAddress()
                        val scanBytes = result.getScanRecord()!!.getBytes()
                        // Nanoseconds are converted to milliseconds. For example, 2,500,000,000 ns
                        // becomes 2500 ms.
                        val timestampMillis = result.getTimestampNanos() / 1000000L
                        val record = PooledRecord.obtain(address, correctedRssi, scanBytes, timestampMillis)
                        dispatchResult(record)
                        // The record is recycled as soon as dispatchResult returns.
                        record.recycle()
                    } catch (securityException: SecurityException) {
                        logger
                        securityException.message
                    }
                }
            })
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            logger
            results.size
            // Results are sorted weakest first, so they are posted to the runner in ascending RSSI
            // order.
            Collections.sort(results, rssiComparator)
            for (result in results) {
                runner.post(object : Runnable {
                    override fun run() {
                        try {
                            val device = result.getDevice()
                            val correctedRssi = lookupCorrection(result.getRssi()) + result.getRssi()
                            val address = device.getAddress()
                            val scanBytes = result.getScanRecord()!!.getBytes()
                            val timestampMillis = result.getTimestampNanos() / 1000000L
                            val record = PooledRecord.obtain(address, correctedRssi, scanBytes, timestampMillis)
                            dispatchResult(record)
                            record.recycle()
                        } catch (securityException: SecurityException) {
                            logger
                            securityException.message
                        }
                    }
                })
            }
        }

        override fun onScanFailed(errorCode: Int) {
            logger
            // After a failure, scanning is restarted through restartScan.
            restartScan()
        }
    }
}
