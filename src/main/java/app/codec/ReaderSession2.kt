/*
 * Coordinates the central and peripheral Bluetooth sides of a Mobile Keys reader session. In dual
 * mode it also decides when the peripheral scan runs, based on NFC HCE and screen state. lateStart
 * builds the sides for a mode, applyMode starts them, and stopSession releases them. The listener
 * callbacks re-enter this cycle when the mode changes. Both sides share one slot Holder. Calls to
 * start, detach or release a side that lateStart has not built are skipped without error, so
 * lateStart must run before applyMode for anything to start.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import java.util.concurrent.Semaphore

class ReaderSession2(
    private val context: Context,
    private val configuration: ScanConfiguration,
    private val session: Session2,
    private val keys: MobileKeys,
) : CacheStats, ModeDispatcher.Listener, ScreenOnOffReceiver.ScreenOnOffListener {

    /**
     * One Holder instance is passed to both sides, so they read and write the same ActiveReader.
     */
    private var slot = Holder(null)
    private lateinit var modeState: BleModeState
    private lateinit var scanHolder: BleScanHolder
    private var screenReceiver: ScreenOnOffReceiver? = null

    private fun nfcWithScreenOff(): Boolean =
        nfcParameters().attemptNfcWithScreenOff()

    private fun nfcReady(): Boolean =
        nfcParameters().attemptNfcPredicate().attemptNfc()

    fun nfcParameters(): NfcParameters =
        MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private fun currentMode(): BluetoothMode = configuration.bluetoothMode()

    /**
     * Since DUAL counts as central, only modeState starts here for DUAL. Its peripheral scan is
     * started later by onIdle or onScreenOff. With first false, configuration.setupAll is skipped.
     */
    fun applyMode(
        mode: BluetoothMode = this.currentMode(),
        first: Boolean = true,
    ) {
        if (first) {
            configuration.setupAll(this)
        }
        if (mode.central) {
            if (::modeState.isInitialized) {
                modeState.start()
            }
        } else {
            if (::scanHolder.isInitialized) {
                scanHolder.start()
            }
        }
    }

    /**
     * With release false, configuration.releaseAll is skipped, which keeps the configuration for a
     * side that stays active.
     */
    fun stopSession(
        mode: BluetoothMode = this.currentMode(),
        release: Boolean = true,
        onDone: (() -> Unit)? = null,
    ) {
        screenReceiver?.unRegister()
        if (release) {
            configuration.releaseAll()
        }
        // One permit per active side; each side gives its permit back once released.
        val count = listOf(mode.peripheral, mode.central).count { it }
        // For DUAL the count is 2. Each built side takes a permit and gets it back in its release
        // callback, and the background task's acquire(2) waits for both. An unbuilt side never
        // takes its permit. If count is 0, acquire(0) returns at once.
        val semaphore = Semaphore(count)
        if (mode.central && ::modeState.isInitialized) {
            semaphore.acquire()
            modeState.release { semaphore.release(1) }
        }
        if (mode.peripheral && ::scanHolder.isInitialized) {
            semaphore.acquire()
            scanHolder.release { semaphore.release() }
        }
        if (onDone != null) {
            BackgroundTasks.execute {
                semaphore.acquire(count)
                onDone()
            }
        }
    }

    fun detachMode(mode: BluetoothMode) {
        if (mode.central) {
            if (::modeState.isInitialized) {
                modeState.detach(context, configuration)
            }
        }
        // This side is only detached when the mode is exactly PERIPHERAL, not DUAL.
        if (mode.peripheral && mode == BluetoothMode.PERIPHERAL) {
            if (::scanHolder.isInitialized) {
                scanHolder.detach(context, configuration)
            }
        }
    }

    override fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        if (oldMode == newMode) return
        // Going from CENTRAL to DUAL only builds and starts the peripheral side on the session
        // thread, without setupAll and without touching the running central side.
        if (oldMode == BluetoothMode.CENTRAL && newMode == BluetoothMode.DUAL) {
            lateStart(BluetoothMode.PERIPHERAL)
            session.post {
                detachMode(BluetoothMode.PERIPHERAL)
                applyMode(BluetoothMode.PERIPHERAL, false)
            }
        } else if (oldMode == BluetoothMode.DUAL && newMode == BluetoothMode.CENTRAL) {
            // Going from DUAL to CENTRAL releases only the peripheral side and keeps the
            // configuration.
            stopSession(BluetoothMode.PERIPHERAL, false)
        } else {
            // Every other change fully stops the old mode, then rebuilds and restarts for the
            // current one.
            stopSession(oldMode)
            rebuildModes()
            startScanning()
        }
    }

    override fun onScanStarted() {
        if (currentMode() == BluetoothMode.DUAL) {
            if (::scanHolder.isInitialized && scanHolder.isRunning()) {
                scanHolder.resume()
            }
        }
    }

    /**
     * In DUAL, the peripheral scan starts when it is not running and NFC cannot be used. That is
     * the case when HCE is off, when the NFC predicate refuses, or when the screen is off and NFC
     * is not allowed with the screen off.
     */
    override fun onIdle() {
        if (currentMode() == BluetoothMode.DUAL) {
            if (::scanHolder.isInitialized &&
                !scanHolder.isRunning() &&
                (!NfcSupportHelper.isNfcHceEnabled(context) ||
                    !nfcReady() ||
                    !nfcWithScreenOff() && !ScreenState.isInteractive(context))
            ) {
                if (!scanHolder.isDetached()) {
                    scanHolder.detach(context, configuration)
                }
                if (!scanHolder.isStarted()) {
                    scanHolder.start()
                }
            }
        }
    }

    override fun onStateChanged() {
        if (currentMode().central) {
            if (::modeState.isInitialized) {
                modeState.refresh()
            }
        }
        if (currentMode().peripheral && ::scanHolder.isInitialized) {
            // In DUAL the existing scan is resumed. A peripheral-only session restarts it instead.
            if (currentMode() == BluetoothMode.DUAL) {
                scanHolder.resume()
            } else {
                scanHolder.restart()
            }
        }
    }

    /**
     * This handles the case where NFC would be used but not with the screen off. The peripheral
     * scan then starts, but only while the central side is active.
     */
    override fun onScreenOff() {
        if (currentMode() == BluetoothMode.DUAL) {
            if (::scanHolder.isInitialized &&
                ::modeState.isInitialized &&
                !scanHolder.isRunning() &&
                NfcSupportHelper.isNfcHceEnabled(context) &&
                nfcReady() &&
                !nfcWithScreenOff()
            ) {
                if (modeState.isActive()) {
                    if (!scanHolder.isDetached()) {
                        scanHolder.detach(context, configuration)
                    }
                    if (!scanHolder.isStarted()) {
                        scanHolder.start()
                    }
                }
            }
        }
    }

    /**
     * Once NFC is usable again with the screen on, the peripheral scan is resumed.
     */
    override fun onScreenOn() {
        if (currentMode() == BluetoothMode.DUAL &&
            ::scanHolder.isInitialized &&
            NfcSupportHelper.isNfcHceEnabled(context) &&
            nfcReady()
        ) {
            scanHolder.resume()
        }
    }

    override fun resume() {}

    override fun onScanStopped() {}

    /**
     * Each call builds a fresh ManagerHost and SeosReaderChannel but hands over the shared slot.
     */
    fun createScanHolder(
        session: Session2,
        keys: MobileKeys,
    ): BleScanHolder {
        return BleScanHolder(
            session,
            ScanSettingsProvider(),
            ManagerHost(false),
            SeosReaderChannel(keys, BleSessionKind),
            slot,
        )
    }

    fun createModeState(
        session: Session2,
        keys: MobileKeys,
    ): BleModeState {
        // This session is passed in as the mode state's listener, so its callbacks come back here.
        return BleModeState(
            session,
            this,
            ReaderTracker(),
            ModeSettingsProvider(),
            ManagerHost(false),
            SeosReaderChannel(keys, BleSessionKind),
            slot,
        )
    }

    /**
     * This builds the sides for the current mode and then runs detachMode for it.
     */
    fun rebuildModes() {
        val oldMode = currentMode()
        lateStart(oldMode)
        val newMode = currentMode()
        detachMode(newMode)
    }

    fun startScanning() {
        applyMode(currentMode(), true)
    }

    /**
     * This replaces any earlier side of the same kind. The screen receiver is registered only when
     * building the peripheral side while the mode is DUAL.
     */
    fun lateStart(mode: BluetoothMode) {
        if (mode.central) {
            modeState = createModeState(session, keys)
        }
        if (mode.peripheral) {
            scanHolder = createScanHolder(session, keys)
            if (currentMode() == BluetoothMode.DUAL) {
                screenReceiver = ScreenOnOffReceiver(this, context).also { it.register() }
            }
        }
    }

    data class Holder(
        var value: ActiveReader? = null,
    )

    // The sides under the names the decompiled property references (ModeStateRef, ScanHolderRef,
    // ReceiverProperty2, ModePropertyB) give them.
    var mode: BleModeState
        get() = modeState
        set(value) {
            // As with any lateinit, reading these getters before lateStart has built the side
            // throws UninitializedPropertyAccessException.
            modeState = value
        }

    /**
     * This property returns the BleModeState and is separate from the private currentMode()
     * function, which returns the BluetoothMode.
     */
    var currentMode: BleModeState
        get() = modeState
        set(value) {
            modeState = value
        }

    var scan: BleScanHolder
        get() = scanHolder
        set(value) {
            scanHolder = value
        }

    companion object {
        /**
         * Static access to the lateinit field for Java callers. Reading it before lateStart
         * throws.
         */
        @JvmStatic
        fun readScanHolder(session: ReaderSession2): BleScanHolder = session.scanHolder

        @JvmStatic
        fun writeScanHolder(session: ReaderSession2, scanHolder: BleScanHolder) {
            session.scanHolder = scanHolder
        }
    }
}

/** The reader session, as the decompiled property references name it. */
typealias BleSessionHolder = ReaderSession2
