package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/**
 * Told how the advertising side goes ([BleController]'s mode steps), and when a release is
 * complete ([LoadTimestampTask]). The advertiser names it BleConnectionListener, its factory
 * BleConfig.
 */
interface ModeCallback {
    fun onModeStart() {}
    fun onModeStop() {}
    fun onModePause() {}
    fun onModeResume() {}
    fun onModeReset() {}
    fun onModeRelease() {}
    fun onComplete() {}
}

typealias BleConnectionListener = ModeCallback
typealias BleConfig = ModeCallback

/** The advertising side's analytics: how long a reader was connected (the scan task names it OpeningCoordinator). */
typealias OpeningCoordinator = StateListener

/** Settings of the peripheral side; none beyond the reader configuration's. */
class ScanSettingsProvider

/**
 * The peripheral side of a BLE reader session ([ReaderSession2]): the phone advertises the lock
 * service codes and serves a GATT server that readers connect to ([ScanTask], [GattServerManager]).
 * It runs on the session's thread; [release] ends it.
 */
class BleScanHolder(
    session: Session2,
    private val provider: ScanSettingsProvider,
    private val host: ManagerHost,
    @JvmField val channel: SeosReaderChannel,
    @JvmField val slot: ReaderSession2.Holder,
) : ModeCallback, StateReceiver.StateListener, BluetoothStateChangeReceiver.BluetoothStateListener {

    @JvmField val config: BleScanRunner = session
    lateinit var bluetoothContext: Context
    lateinit var scanConfig: ScanConfiguration
    lateinit var readerConfig: BleReaderConfig
    lateinit var scanHandler: BleConnection
    lateinit var coordinator: OpeningCoordinator
    var activeScanner: GattServerManager? = null
    var stateReceiver: StateReceiver? = null
    var stateChangeReceiver: BluetoothStateChangeReceiver? = null
    /**
     * isRunning needs both started and not stopped; clearAndReset always sets this back to true.
     */
    var stopped = true
    private var detachedContext: Context? = null
    private var detachedConfiguration: ScanConfiguration? = null
    private var started = false
    private var startTask: Runnable? = null
    private var modeCallback: ModeCallback? = null
    private var timestamp: Long? = null

    val sessionConfig: BleSettings get() = readerConfig

    /** The SDK's mobile keys, whose event sink hears of the side's readers. */
    val readerSession: MobileKeysImpl? get() = MobileKeysApi.getInstance().mobileKeys as? MobileKeysImpl

    /** Takes the context and configuration the side advertises with. */
    fun detach(context: Context, configuration: ScanConfiguration) {
        detachedContext = context
        detachedConfiguration = configuration
    }

    fun isDetached(): Boolean = detachedContext != null

    fun isStarted(): Boolean = started

    fun isRunning(): Boolean = started && !stopped

    fun start() {
        // Without an earlier detach, start does nothing and started stays false.
        val context = detachedContext ?: return
        started = true
        // detach sets the configuration together with the context, so it is non-null once the
        // context is.
        val task = ScanTask(this, context, detachedConfiguration!!)
        // Kept so stopTimer can remove this task while it is still waiting to run.
        startTask = task
        config.post(task)
    }

    fun restart() {
        // The clear is posted before start posts its ScanTask, so on the session's thread the old
        // receivers and server go before the new scan begins.
        config.post { clearAndReset() }
        start()
    }

    fun resume() {
        // stopped is read on the session's thread, so a clearAndReset posted earlier has already
        // taken effect.
        if (started) config.post { if (!stopped) scanHandler.startScan() }
    }

    /** Ends the side; [callback] runs once the release is complete. */
    fun release(callback: () -> Unit) {
        // Cleared at once, so a resume called after release posts nothing.
        started = false
        // Replaces any mode callback set before; the release's callback is reached through this
        // one's onComplete.
        modeCallback = object : ModeCallback {
            override fun onComplete() = callback()
        }
        config.post {
            // Clearing comes first, so the completion runs with no receiver or server left.
            clearAndReset()
            LoadTimestampTask(this).run()
        }
    }

    /** Stops what a start began: receivers, GATT server, advertisements. */
    fun clearAndReset() {
        // Each field is nulled after use, so a second call stops nothing twice.
        stateReceiver?.unregister()
        stateReceiver = null
        stateChangeReceiver?.unregister()
        stateChangeReceiver = null
        activeScanner?.stop()
        activeScanner = null
        stopped = true
    }

    override fun onEnabled() = resume()

    override fun onDisabled() {
        // Only the GATT server stops; the receivers stay registered so onEnabled can resume.
        config.post { activeScanner?.stop() }
    }

    override fun onStateChanged() = restart()

    companion object {
        @JvmStatic
        fun stopTimer(owner: BleScanHolder) {
            // Removes the start task only if it has not run yet; one already running is
            // unaffected.
            owner.startTask?.let { owner.config.removeCallbacks(it) }
        }

        @JvmStatic
        fun getModeCallback(owner: BleScanHolder): ModeCallback? = owner.modeCallback

        @JvmStatic
        fun setModeCallback(owner: BleScanHolder, callback: ModeCallback?) {
            owner.modeCallback = callback
        }

        @JvmStatic
        fun readModeCallback(owner: BleScanHolder): ModeCallback? = owner.modeCallback

        @JvmStatic
        fun writeModeCallback(owner: BleScanHolder, callback: ModeCallback?) {
            owner.modeCallback = callback
        }

        @JvmStatic
        fun setTimestamp(owner: BleScanHolder, timestamp: Long?) {
            owner.timestamp = timestamp
        }
    }
}
