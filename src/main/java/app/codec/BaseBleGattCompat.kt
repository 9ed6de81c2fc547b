/*
 * Fits the shared BaseBleGatt connection flow to the Android Bluetooth calls available from
 * Lollipop onward. It opens the link through the device with the configured auto-connect flag and
 * the given callback handler, and it can ask for a larger MTU and set a connection priority.
 * Before either of those requests it records a session state, so that state is already set when
 * the request goes out. An MTU reported back is passed to the current connection handle.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
open class BaseBleGattCompat internal constructor(
        context: Context,
        handlerDispatchApi: HandlerDispatchApi,
        uuidPairs: Map<Int, UuidPair>,
        listener: ConnectionListener,
        config: ConfigSource,
        config2: ConfigSource.Options
) : BaseBleGatt(context, handlerDispatchApi, uuidPairs, listener, config, config2) {
    private val logger = LoggerFactory.getLogger(BaseBleGattCompat::class.java)
    /**
     * When the config turns negotiation off, this returns false and leaves the session state
     * alone; otherwise it returns whether requestMtu started the request for 517.
     */
    override fun negotiateMtu(gatt: BluetoothGatt): Boolean {
        if (!config().shouldNegotiateMtu()) {
            return false
        }
        setSessionState(SessionState.REQUESTING_MTU_UPDATE)
        return gatt.requestMtu(517)
    }
    override fun onMtuUpdated(mtu: Int) {
        val connectionStateHandler = connectionHandle()
        // If connectionHandle() returns null, the reported MTU goes nowhere.
        connectionStateHandler?.notifyMtu(mtu)
    }
    override fun connect(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt {
        return device.connectGatt(context(), config().autoConnect(), callback)
    }
    override fun setConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        // A priority of -1 returns early, so neither the session state nor the link priority
        // changes.
        if (priority == -1) {
            return
        }
        GattErrors.connectionPriorityToString(priority)
        setSessionState(SessionState.REQUEST_CONNECTION_PRIORITY)
        gatt.requestConnectionPriority(priority)
    }
}
