/*
 * Turns Android GATT server callbacks into calls on a GattServerManager. Most events are posted
 * through the weakly held dispatcher, so the manager runs there rather than on the thread that
 * delivered the callback. Connection changes, descriptor and characteristic writes, MTU changes
 * and sent notifications are forwarded this way. A service-added result goes straight to the
 * optional callback. setServer must be called before any write reply can reach the client, and
 * events are dropped silently once the dispatcher is gone.
 */
package app.codec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.ref.WeakReference

class GattServerCallback(
    handler: HandlerDispatchApi,
    private val requestHandler: GattServerManager,
private val serviceAddedCallback: ((Int, BluetoothGattService) -> Unit)? = null
) : ServerGattCallback() {
    private var gattServer: BluetoothGattServer? = null
    private val logger: Logger = LoggerFactory.getLogger(GattServerCallback::class.java)
    // Held weakly so the callback does not keep the dispatcher alive.
    private val hostRef = WeakReference(handler)
    /**
     * Replies with success status and offset zero, echoing the written bytes back; it does nothing
     * while no server has been set.
     */
    private fun sendResponse(device: BluetoothDevice, requestId: Int, value: ByteArray) {
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value)
    }
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        super.onConnectionStateChange(device, status, newState)
        // States other than connected and disconnected, such as connecting, are ignored.
        hostRef.get()?.post {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> requestHandler.connect(device)
                BluetoothProfile.STATE_DISCONNECTED -> requestHandler.onDeviceDisconnected(device)
            }
        }
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray
    ) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value)
        // Values are matched by byte content, so any other value, for example an indication-enable
        // value, makes no manager call but is still answered below.
        when {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(value) -> {
                hostRef.get()?.post {
                    requestHandler.onDescriptorWrite(device, descriptor)
                    // Enabling notifications counts as the device becoming ready, so
                    // onDeviceConnected follows the descriptor record.
                    requestHandler.onDeviceConnected(device)
                }
            }
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.contentEquals(value) -> {
                hostRef.get()?.post {
                    requestHandler.onNotificationDisabled(device)
                }
            }
        }
        // The reply is sent at once on the callback thread, without waiting for the posted manager
        // calls to run.
        if (responseNeeded) {
            descriptor.value = value
            sendResponse(device, requestId, value)
        }
    }
    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        hostRef.get()?.post {
            requestHandler.onMtuChanged(device, mtu)
        }
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        super.onNotificationSent(device, status)
        hostRef.get()?.post {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful notification reports the device as connected again; failed sends
                // are not forwarded.
                requestHandler.onDeviceConnected(device)
            }
        }
    }
    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray
    ) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
        // preparedWrite and offset are not passed on; the manager sees only the raw bytes.
        hostRef.get()?.post {
            requestHandler.onWriteRequest(device, value)
        }
        if (responseNeeded) {
            sendResponse(device, requestId, value)
        }
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        super.onServiceAdded(status, service)
        // Invoked directly rather than posted, so it runs on the callback thread.
        serviceAddedCallback?.invoke(status, service)
    }

    fun setServer(server: BluetoothGattServer) {
        gattServer = server
    }
}
