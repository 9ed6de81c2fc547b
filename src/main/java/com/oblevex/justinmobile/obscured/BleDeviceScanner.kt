/*
 * Runs a timed BLE scan and picks one device to connect to, reporting the choice through a
 * ConnectionCallback. Subclasses supply the platform scan through startPlatformScan and
 * stopPlatformScan, and feed each advertisement into onDeviceFound. That method parses the service
 * records, computes path loss as transmit power minus RSSI, filters devices, and adds
 * digital-key-ready ones to scanResults. A main-looper ticker, first posted 500 ms after
 * startScan, decides when to finish: it connects early to a close enough device or ends at the
 * duration timeout. The scanning flag, scanResults, handler and callback are shared by these
 * paths, and cleanUp resets them together.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.oblevex.justinmobile.obscured.BluetoothSessionManager.ConnectionCallback
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

abstract class BleDeviceScanner(
    context: Context,
    technologyVersion: TechnologyVersion,
    manager: BluetoothManager?,
    blePermissionUtils: BlePermissionChecker
) {

    /**
     * Transmit power in dBm used when an advertisement has no record under key 10, so path loss
     * falls back to -8 minus RSSI.
     */
    private val defaultTxPower = -8
    /**
     * Path loss ceiling is 50 dB for V1 and 60 dB for any other version; a best device below it
     * ends the scan early, and non-legacy near-only devices above it are rejected.
     */
    private val pathLossThreshold =
        if (technologyVersion == TechnologyVersion.V1) DEFAULT_MAX_PATH_LOSS_V1 else DEFAULT_MAX_PATH_LOSS_V2
    /**
     * A device found with path loss under 45 dB triggers an immediate ticker run instead of
     * waiting for the next 500 ms tick.
     */
    private val nearPathLoss = 45f
    private val scanPeriodMs = 500f
    private val logger = LoggerFactory.getLogger(BleDeviceScanner::class.java)
    /**
     * After 10 ticks (about 5 s at 500 ms per tick), any best device is accepted whatever its path
     * loss.
     */
    private val minTicks = 10f
    /**
     * Set by startScan to duration / 500, so a 3000 ms scan gives 6 ticks; a 1250 ms scan gives
     * 2.5, and the integer tickCount reaches it on the third tick.
     */
    private var maxTicks = 0f
    private var tickCount = 0
    /**
     * Gate read by onDeviceFound and by the ticker; cleanUp clears it first, so late results and
     * pending ticks are dropped.
     */
    private val scanning = AtomicBoolean()
    private var callback: ConnectionCallback? = null
    private var handler: Handler? = null
    private var scanResults: ScannedDeviceAdapter? = null
    protected val bluetoothAdapter: BluetoothAdapter?

    init {
        // Each check throws a JustinException before any scan state is touched: no manager or
        // adapter, adapter disabled, location off on legacy Bluetooth, or a failed permission
        // check.
        bluetoothAdapter = manager?.adapter ?: throw JustinException(403)
        if (!bluetoothAdapter.isEnabled) throw JustinException(405)
        if (blePermissionUtils.isLegacyBluetooth() && !LocationUtils.isGpsEnabled(context)) {
            // Legacy Bluetooth with location disabled gets a different code from Android Q onward.
            throw if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                JustinException(505)
            } else {
                JustinException(502)
            }
        }
        if (blePermissionUtils.hasBluetoothFeature()) {
            // checkPermissions returns an exception rather than throwing it, and a non-null result
            // is thrown here.
            blePermissionUtils.checkPermissions()?.let { throw it }
        }
        if (null == scanResults) {
            scanResults = ScannedDeviceAdapter()
        } else {
            scanResults!!.clear()
        }
    }

    /**
     * The flag is cleared before the platform scan stops, so results arriving meanwhile are
     * ignored; then results are emptied and any pending ticker is cancelled.
     */
    private fun cleanUp() {
        scanning.set(false)
        stopPlatformScan()
        scanResults?.clear()
        handler?.removeCallbacks(ticker)
    }

    fun onDeviceFound(
        rssi: Int,
        device: BluetoothDevice,
        scanRecord: ByteArray
    ) {
        if (!scanning.get()) return
        // Non-negative RSSI readings are discarded, so only negative values feed the path loss.
        if (rssi >= 0) return
        logger.debug(
            String.format(
                Locale.US,
                "New Device: %s @ %d %s",
                device.name,
                rssi,
                device.address
            )
        )
        // Records are keyed by an integer type: key 10 gives the transmit power, key 7 a UUID
        // compared with the legacy id, and key 255 the proximity packet.
        val serviceRecords = ServiceDataRecord.Parser.parseRecords(scanRecord)
        val txPower = if (serviceRecords[10] == null) {
            defaultTxPower
        } else {
            ServiceDataRecord.Parser.getTxPower(
                serviceRecords[10]!!
            )
        }

        // For example, transmit power -8 and RSSI -62 give a path loss of 54 dB.
        val pathLoss = txPower - rssi
        if (serviceRecords.isEmpty()) {
            logger.debug("Scan Record Empty")
        } else {
            logger.debug(
                ("Scan Record: MAC=" + device.address + " PathLoss=" + pathLoss
                        + "dBm TxPower=" + (if (serviceRecords[10] == null) "null" else ServiceDataRecord.Parser.getTxPower(
                    serviceRecords[10]!!
                )) + "dBm Rssi=" + rssi + "dBm " + serviceRecords)
            )
        }

        // Only legacy devices or devices with a valid manufacturer packet are accepted
        var isNearOnlyDevice = false
        var preparedPacket: ProximityPacket? = null
        val isLegacyDevice = serviceRecords.containsKey(7) &&
                LegacyDeviceFilter.legacyId().contentEquals(
                    ServiceDataRecord.Parser.getUuidBytes(
                        serviceRecords[7]!!
                    )
                )
        if (isLegacyDevice) {
            logger.debug("Found legacy device")
        }
        // A device matches if it is legacy, or if its key 255 record parses to a proximity packet
        // with a valid header; the packet's isNear flag is kept for the threshold check below.
        var matchesService = isLegacyDevice
        // The manufacturer packet tells whether the device is near only
        if (serviceRecords.containsKey(255)) {
            preparedPacket =
                ServiceDataRecord.Parser.toProximityPacket(serviceRecords[255]!!)
            if (null != preparedPacket) {
                if (preparedPacket.hasValidHeader()) {
                    val justinDevice = JustinBluetoothDevice(device, pathLoss, preparedPacket)
                    logger.debug(
                        "New device found: mac=" + device.address + ", name=" + device.name
                                + ", rssi=" + rssi + ", path_loss=" + pathLoss + ", tx_power=" + txPower
                                + ", isDigitalKeyReady: " + justinDevice.isDigitalKeyReady + ", isNearOnly: " + preparedPacket.isNear
                    )
                    matchesService = true
                    isNearOnlyDevice = preparedPacket.isNear
                }
            }
        }

        // A near only device that is not legacy must be within the path loss threshold
        if (!isLegacyDevice && isNearOnlyDevice && pathLoss > pathLossThreshold) {
            logger.debug("Near only device detected, ignoring device with path loss $pathLoss dBm")
            // With the V1 threshold of 50, a near-only device at 54 dB is dropped here, while a
            // legacy device at the same loss is kept.
            matchesService = false
        }

        // scanning is read again after parsing, so a stop that happens in the meantime discards
        // this result.
        if (!matchesService || !scanning.get()) return

        // Check if device is DK ready
        val device: JustinBluetoothDevice = JustinBluetoothDevice(device, pathLoss, preparedPacket)
        if (!scanning.get()) return

        // Only digital-key-ready devices reach scanResults; other matching devices are logged but
        // never offered to the ticker.
        if (device.isDigitalKeyReady) {
            scanResults!!.add(device)
            scanResults!!.notifyDataSetChanged()
            // For example, transmit power -8 and RSSI -50 give 42 dB, which is below 45, so the
            // ticker runs at once on the calling thread.
            if (pathLoss < nearPathLoss) {
                logger.debug("\u04FF Found a device with a strong path loss ($pathLoss dBm), connect directly")
                ticker.run()
            }
        }
    }

    /**
     * Resets the per-scan state and posts the first tick 500 ms ahead on the main looper. scanning
     * is set true before the platform scan starts, so results that arrive right away are accepted.
     */
    fun startScan(duration: Int, callback: ConnectionCallback) {
        logger.debug("Starting a $duration ms scanning with a threshold of $pathLossThreshold dBm")
        this.callback = callback
        scanResults?.clear()
        tickCount = 0
        // Stop scanning after duration ms
        maxTicks = duration / scanPeriodMs
        handler = Handler(Looper.getMainLooper())
        handler!!.postDelayed(ticker, scanPeriodMs.toLong())
        scanning.set(true)
        startPlatformScan()
    }

    /**
     * Stops the scan without invoking the callback.
     */
    fun stopScanning() {
        cleanUp()
    }

    /**
     * Start a platform specific BLE scan.
     * Should call [onDeviceFound] to give the result back
     */
    abstract fun startPlatformScan()

    abstract fun stopPlatformScan()

    /**
     * Subclasses call this when the platform scan fails; it stops everything, then reports an
     * error to the callback.
     */
    protected open fun onScanFailure() {
        cleanUp()
        logger.debug("Finished Scanning and calling failure")
        callback?.onConnectionError(JustinException(416))
    }

    private val ticker: Runnable = object : Runnable {
        // Reports bestDevice only when a callback exists and scanResults is not empty; otherwise
        // onConnected gets null. Both branches call cleanUp before the callback, so the scan has
        // stopped by the time the callback runs.
        private fun connect(bestDevice: JustinBluetoothDevice?) {
            logger.debug("Finished Scanning and calling success")
            if (null != callback && null != scanResults && scanResults!!.count > 0) {
                cleanUp()
                callback!!.onConnected(bestDevice)
            } else {
                cleanUp()
                callback?.onConnected(null)
            }
        }

        // Each tick takes the best device so far. It connects if that device's path loss is under
        // the threshold or at least minTicks have passed, finishes at maxTicks, and otherwise
        // reposts itself.
        override fun run() {
            // Avoid posting multiple runs and return if we aren't scanning
            if (!scanning.get()) return
            logger.debug("Ticker: $tickCount")
            tickCount++
            val bestDevice = scanResults?.bestDevice()
            // We reached enough scans and found a valid device
            if (null != bestDevice && (bestDevice.pathLoss < pathLossThreshold || tickCount >= minTicks)) {
                logger.debug("We found some devices so we’re connecting to the one which has better path loss: ${bestDevice.pathLoss}")
                connect(bestDevice)
            } else if (tickCount >= maxTicks) {
                logger.debug("Global timeout reached, no devices found below any path loss")
                // Clearing the results before connect makes connect report null even when a best
                // device exists. For example, a 3000 ms V1 scan (6 ticks) whose best device is at
                // 55 dB ends here with null.
                scanResults!!.clear()
                connect(bestDevice)
            } else {
                // New scan if not timed out yet
                handler?.postDelayed(this, scanPeriodMs.toLong())
            }
        }
    }

    companion object {
        private const val DEFAULT_MAX_PATH_LOSS_V1 = 50f
        private const val DEFAULT_MAX_PATH_LOSS_V2 = 60f
    }
}
