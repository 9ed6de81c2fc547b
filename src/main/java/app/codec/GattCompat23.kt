/*
 * Provides the API 23 GATT backend. connect calls the four-argument connectGatt, taking both
 * autoConnect and the transport flags from the same connectOptions(). Everything else is inherited
 * from BaseBleGattCompat.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * GATT backend for API 23. Passes the configured transport flags to connectGatt.
 */
@TargetApi(23)
open class GattCompat23(
    context: Context, scanController: BleScanRunner, attMtuToConnectParams: Map<Int, UuidPair>,
    connectionListener: ConnectionListener, defaultConnectionParams: ConfigSource,
    bleConfig: ConfigSource.ConnectOptions,
) : BaseBleGattCompat(context, scanController, attMtuToConnectParams, connectionListener, defaultConnectionParams, bleConfig) {
    /**
     * Unlike GattCompat19, no reflective call follows, and the GATT from connectGatt is returned
     * unchanged.
     */
    override fun connect(
        device: BluetoothDevice, callback: BleGattCallback
    ): BluetoothGatt {
        return device.connectGatt(
            appContext(),
            connectOptions().autoConnect(),
            callback,
            connectOptions().transportFlags()
        )
    }
}
