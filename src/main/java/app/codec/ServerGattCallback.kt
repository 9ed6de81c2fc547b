/*
 * Supplies a base GATT server callback whose handlers mostly turn their inputs into text and keep
 * nothing. Connection changes, sent notifications and added services run their state and status
 * codes through GattErrors helpers, and characteristic writes run their payload through HexUtils.
 * Characteristic reads, descriptor reads and writes, and execute-write calls have empty bodies.
 * The class is open, so any behaviour beyond this, including answering requests, must come from an
 * overriding class.
 */
package app.codec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.common.tools.HexUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class ServerGattCallback : BluetoothGattServerCallback() {
    private val logger: Logger = LoggerFactory.getLogger(ServerGattCallback::class.java)

    /** Connection state of a device to our GATT server has changed. */
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        device.address
        GattErrors.connectionStateToString(newState)
        GattErrors.gattConnectionStatusToMessage(status)
    }

    /** A notification has been sent to the device. */
    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        GattErrors.gattStatusToMessage(status)
    }

    /** A service has been added to our GATT server. */
    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        GattErrors.gattStatusToMessage(status)
    }

    /** Device has written something to a GATT characteristic. */
    override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        // The whole value array is converted, whatever the offset or preparedWrite flag says.
        HexUtils.toHex(value)
    }

    /**
     * Empty body: a read arriving here gets no sendResponse call from this class, even though a
     * read request expects one.
     */
    override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
    }

    override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
    }

    /**
     * Neither the descriptor nor value is stored, and responseNeeded is not acted on.
     */
    override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
    }

    /**
     * Queued prepared writes are neither applied nor cancelled here, whatever execute says.
     */
    override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
    }
}
