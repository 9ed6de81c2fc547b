package app.codec

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper

/** Where a scanner's results go: the BLE session of the central side ([BleModeState]). */
interface ScanPolicy {
    fun onScanResult(record: PooledRecord)
}

/**
 * A BLE scanner as the session's controller: [start] scans, [cancel] stops, [reset] releases; in
 * between it is paused. A scan result goes to the [ScanPolicy].
 */
abstract class BaseScanner(
    @JvmField val context: Context,
    @JvmField val runner: BleScanRunner,
    private val policy: ScanPolicy,
    @JvmField val scanConfig: ScannerSettings,
) {
    /**
     * Set by start, cleared by cancel, and read from other threads through isPaused, hence
     * volatile.
     */
    @Volatile
    private var running = false

    abstract fun onStart()
    abstract fun onPause()
    abstract fun onResume()
    abstract fun onStop()
    abstract fun canStart(): Boolean
    abstract fun stopScan(): Boolean
    abstract fun startScan(): Boolean
    abstract fun release()
    abstract fun shutdown()

    fun isAvailable(): Boolean = BleSupportHelper.isBleEnabled(context)

    fun isPaused(): Boolean = !running

    /**
     * Stops even if the scanner is off, and starts again only when canStart allows, so a restart
     * may leave it stopped.
     */
    fun restartScan() {
        stopScan()
        if (canStart()) startScan()
    }

    fun getBluetoothAdapter(): BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    fun dispatchResult(record: PooledRecord) = policy.onScanResult(record)

    fun start() {
        // Marked running before onStart, so onStart already sees the scanner as not paused.
        running = true
        onStart()
    }

    fun cancel() {
        // Marked paused before stopping, so isRestartCancelled is already true while the scan
        // stops.
        running = false
        stopScan()
    }

    /**
     * running is not changed here.
     */
    fun reset() = release()

    fun setRunning(running: Boolean) {
        this.running = running
    }
}

/**
 * [BleScanner] under the names [TimeoutBleScanner] gives its steps: begin and end a scan, its
 * settings, resume; a restart is cancelled while the scanner is paused.
 */
open class BleScanCallbackBase(context: Context, runner: BleScanRunner, policy: ScanPolicy, advertiseIds: AdvertiseIds) :
    BleScanner(context, runner, policy, advertiseIds) {

    open fun beginScan(): Boolean = super.startScan()

    /**
     * Final, so subclasses override beginScan instead. The scanner's own startScan is reached
     * through super.
     */
    final override fun startScan(): Boolean = beginScan()

    open fun endScan(): Boolean = super.stopScan()

    final override fun stopScan(): Boolean = endScan()

    open fun createScanSettings(scanMode: Int): ScanSettings.Builder = super.createSettingsBuilder(scanMode)

    final override fun createSettingsBuilder(scanMode: Int): ScanSettings.Builder = createScanSettings(scanMode)

    open fun resumeScan() = super.onResume()

    final override fun onResume() = resumeScan()

    /**
     * A restart is cancelled exactly when the scanner is paused: cancel was called, or start never
     * was.
     */
    fun isRestartCancelled(): Boolean = isPaused()

    fun isScanActive(): Boolean = isEnabled
}
