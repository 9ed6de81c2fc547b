package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.IntentFilter
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Factory for creating protocol-specific instances.
 *
 * This object handles:
 * - Creating BLE protocol implementations based on device version
 * - Validating supported protocol versions
 * - Managing protocol intent filters
 */
internal object ProtocolFactory {

    private val logger = LoggerFactory.getLogger(ProtocolFactory::class.java)

    /**
     * Must stay in step with the branches in createProtocol. These strings are digits only, so the
     * case-insensitive check accepts exactly what createProtocol matches.
     */
    private val SUPPORTED_VERSIONS = arrayOf("0100", "0200")

    /**
     * Creates an IntentFilter for BLE GATT broadcast actions.
     *
     * @return Configured IntentFilter for all BLE GATT events
     */
    fun createGattIntentFilter(): IntentFilter {
        // Receivers registered with this filter get only these six actions, so a new broadcast
        // action must be added here too.
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED")
        return intentFilter
    }

    /**
     * Creates the appropriate BLE operation handler based on the device version.
     *
     * @param version The BLE protocol version
     * @param context Context
     * @param justinBleService The BLE service for communication
     * @param processCallback Callback for process lifecycle events
     * @param justinProcessStatus Shared status object for process state tracking
     * @return Configured BaseBleOperation instance, or null if version is not supported
     */
    fun createProtocol(
        version: String,
        context: Context,
        justinBleService: JustinBleService,
        processCallback: ProcessCallback,
        justinProcessStatus: ConnectionFlags
    ): BaseBleOperation? {
        // An unknown version returns null rather than throwing, so callers check the result or
        // call isSupportedVersion first.
        return when (version) {
            "0100" -> {
                logger.debug("Acme Bluetooth version 0100")
                DigitalKeySession(context, justinBleService, processCallback, justinProcessStatus)
            }
            "0200" -> {
                logger.debug("Acme Bluetooth version 0200")
                StackCoordinator(context, justinBleService, processCallback, justinProcessStatus)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Validates whether the given device version is supported.
     *
     * @param deviceVersion The BLE protocol version to validate
     * @return true if the version is supported, false otherwise
     */
    fun isSupportedVersion(deviceVersion: String): Boolean = SUPPORTED_VERSIONS.any {
        it.equals(deviceVersion, ignoreCase = true)
    }
}
