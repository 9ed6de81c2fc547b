package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * A lock protocol run over the connection ([DigitalKeySession] for "0100", [StackCoordinator] for
 * "0200"). It is active from its start until its first write is confirmed.
 */
abstract class BaseBleOperation(
    val context: Context,
    val bleService: JustinBleService,
    val processStatus: ConnectionFlags,
) {
    var digitalKey: DigitalKey? = null
    var receiver: BroadcastReceiver? = null
    /**
     * Changed only through setActive and cancel.
     */
    private var active = false

    abstract fun start(digitalKey: DigitalKey)

    fun execute(digitalKey: DigitalKey) = start(digitalKey)

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun isActive() = active

    /**
     * The same flag as isActive.
     */
    fun isKeySent() = isActive()

    fun unregisterReceiver() {
        // runCatching absorbs the IllegalArgumentException that Android throws for a receiver that
        // is not registered.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
    }

    /**
     * Deactivates before unregistering. Subclasses that override it should call super.
     */
    open fun cancel() {
        setActive(false)
        unregisterReceiver()
    }
}
