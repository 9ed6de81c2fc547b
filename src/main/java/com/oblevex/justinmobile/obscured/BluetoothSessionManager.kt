package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothManager
import android.content.Context
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Finds the lock to connect to: a scan of at most the given time that reports the best device found.
 */
class BluetoothSessionManager(private val context: Context) {
    interface ConnectionCallback {
        /** The device to connect to, or null when none was found in time. */
        fun onConnected(device: JustinBluetoothDevice?)

        fun onConnectionError(justinException: JustinException)
    }

    private var scanner: BleDeviceScanner? = null

    fun connect(scanConfig: TechnologyVersion, timeoutMillis: Int, callback: ConnectionCallback) {
        // The scan starts only if the system has a BluetoothManager; otherwise this throws first.
        val manager = context.getSystemService(BluetoothManager::class.java) ?: throw JustinException(403)
        // Each connect replaces the scanner, so disconnect stops only the latest one.
        scanner = LollipopBleScanner(context, scanConfig, manager, BlePermissionChecker(context))
            .apply { startScan(timeoutMillis, callback) }
    }

    /**
     * Does nothing if connect never ran.
     */
    fun disconnect() {
        scanner?.stopScanning()
    }
}
