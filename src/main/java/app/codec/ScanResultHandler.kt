/*
 * Opens GATT connections through the five-argument connectGatt overload, taking the autoConnect,
 * transport and PHY options from connectionConfig().
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * That overload exists only from API 26, and this annotation does not enforce the level at run
 * time.
 */
@TargetApi(26)
class ScanResultHandler(
    context: Context, api: HandlerDispatchApi, map: Map<Int, UuidPair>,
    sl: SessionListenerBase, cfg: ConfigSource, cb: ConfigSource.Callback
) : GattCompat23(context, api, map, sl, cfg, cb) {
    /**
     * connectionConfig() is called once per option, and the platform's result is returned
     * unchanged.
     */
    override fun connectGatt(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt? {
        return device.connectGatt(
            context,
            connectionConfig().autoConnect(),
            callback,
            connectionConfig().transportFlags(),
            connectionConfig().physicalFlags()
        )
    }
}
