package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import au.com.ds.ef.EasyFlow
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * One GATT connection to a lock, driven by the state machine its subclass builds: it connects,
 * hands the service's broadcasts to [handleIntent] and, once the version is read, runs the
 * protocol. A link lost before the services are found is tried again, up to the attempts given.
 */
abstract class MasterDeviceManager(
    val context: Context,
    val bleService: JustinBleService,
    private var device: JustinBluetoothDevice,
) {
    var session: EasyFlow<ResettableHolder>? = null
    val operationState = ResettableHolder()
    val processStatus = ConnectionFlags()
    var digitalKey: DigitalKey? = null
    var activeProcess: BaseBleOperation? = null
    lateinit var internalCallback: ProcessCallback
        private set
    private var attemptsLeft = 0
    private var receiver: BroadcastReceiver? = null

    abstract fun initFlow()

    abstract fun resetFlow()

    abstract fun handleIntent(intent: Intent)

    /**
     * Only swaps the target for later reconnects; no connection is made here.
     */
    fun connect(device: JustinBluetoothDevice) {
        this.device = device
    }

    fun connect(digitalKey: DigitalKey?, attempts: Int, callback: ProcessCallback) {
        // Clears the previous run first, so its receiver and GATT connection cannot act on this
        // one.
        abort()
        this.digitalKey = digitalKey
        internalCallback = callback
        attemptsLeft = attempts
        activeProcess = null
        // initFlow must set session, or the session!! below throws.
        initFlow()
        resetFlow()
        operationState.reset()
        operationState.setState(null)
        session!!.start(operationState)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Read before handleIntent, which may move the state away from IDLE.
                val linkLost = intent.action == JustinBleService.ACTION_GATT_DISCONNECTED &&
                    operationState.state == FlowState.IDLE
                handleIntent(intent)
                // Ready is false after finishExecution or abort, so a late disconnect starts no
                // retry.
                if (linkLost && processStatus.isReady()) {
                    // The first connection counts as an attempt: with 3, a lost link is retried
                    // twice and the third loss fails with 406; with 0 or 1 the first loss fails.
                    if (--attemptsLeft > 0) {
                        // Uses the device field, which connect(device) may have replaced.
                        bleService.connect(this@MasterDeviceManager.device.address)
                    } else {
                        // No disconnect: the link is already down.
                        finishExecution(JustinException(406), false)
                    }
                }
            }
        }
        // Registered before connecting, so no early broadcast is missed.
        ReceiverRegistration.registerReceiver(context, receiver, ProtocolFactory.createGattIntentFilter())
        processStatus.setActive(false)
        processStatus.setReady(true)
        bleService.connect(device.address)
    }

    /** Ends this run: the receiver goes and the callback hears of the failure, with the key to retry with. */
    fun finishExecution(error: JustinException, disconnect: Boolean, digitalKey: DigitalKey? = null) {
        // The receiver goes first, so the disconnect below is not handled as a lost link.
        unregisterReceiver()
        processStatus.setReady(false)
        if (disconnect) bleService.disconnect()
        internalCallback.onFailure(error, digitalKey)
    }

    /** Stops the run without reporting: the protocol is cancelled and the connection closed. */
    fun abort() {
        processStatus.setReady(false)
        activeProcess?.cancel()
        unregisterReceiver()
        // Releases the GATT client, so no further callbacks arrive.
        bleService.close()
    }

    fun unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; that is
        // ignored.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
    }
}
