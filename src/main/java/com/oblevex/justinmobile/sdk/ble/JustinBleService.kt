/*
 * Holds at most one BluetoothGatt at a time. The gatt field is replaced by each connect and
 * cleared by close. A client reaches the instance through LocalBinder, calls initialize once to
 * fetch the adapter, then connect with the lock's address. The GATT callbacks handled below become
 * package-limited broadcasts, so a listener follows connection, discovery, reads, indications and
 * write completions through intents. Reads and indications share ACTION_DATA_AVAILABLE, so the
 * intent alone does not tell them apart.
 */
package com.oblevex.justinmobile.sdk.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.oblevex.justinmobile.obscured.ByteUtils
import java.util.UUID

/**
 * The bound service that holds the GATT connection to a lock. What happens on the link is sent as
 * the com.oblevex.bluetooth.ACTION_* broadcasts; a characteristic's value goes in EXTRA_DATA as hex.
 */
class JustinBleService : Service() {
    inner class LocalBinder : Binder() {
        fun getService(): JustinBleService = this@JustinBleService
    }

    private val binder = LocalBinder()
    /**
     * Null until initialize succeeds; connect returns false while it is null.
     */
    private var adapter: BluetoothAdapter? = null
    /**
     * Null before the first connect and after close; the read, write and indication calls then
     * return false.
     */
    private var gatt: BluetoothGatt? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                // Service discovery starts as soon as the link is up, so the discovered broadcast
                // follows the connected one on its own.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The connection object is not closed here; close, or the next connect, releases
                // it.
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_SERVICES_DISCOVERED)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A failed read sends nothing either.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Values the lock pushes after indications are on arrive here, under the same action
            // as a read.
            broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Sent whatever the status is, and the status is not passed on, so a failed write also
            // reads as finished.
            broadcast(ACTION_DATA_WRITE_FINISHED)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Likewise sent for any status; it is the answer to the descriptor write in
            // setCharacteristicIndication.
            broadcast(ACTION_GATT_WROTE_DESCRIPTOR)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    fun initialize(): Boolean {
        adapter = getSystemService(BluetoothManager::class.java)?.adapter
        return adapter != null
    }

    /** Opens a GATT connection to the lock at this address, closing any earlier one. */
    fun connect(address: String): Boolean {
        val device = adapter?.getRemoteDevice(address) ?: return false
        close()
        // autoConnect is false, so this is a direct connection attempt rather than a background
        // wait for the device.
        gatt = device.connectGatt(this, false, gattCallback)
        return gatt != null
    }

    fun disconnect() {
        // Keeps the gatt object, so ACTION_GATT_DISCONNECTED can still arrive; close must follow
        // to release it.
        gatt?.disconnect()
    }

    fun close() {
        gatt?.close()
        gatt = null
    }

    fun getSupportedGattServices(): MutableList<BluetoothGattService>? = gatt?.services

    fun getGattServices() = getSupportedGattServices()

    fun discoveredServices() = getSupportedGattServices()

    val services: MutableList<BluetoothGattService>?
        get() = getSupportedGattServices()

    /**
     * True only means the read was queued; the value comes later as ACTION_DATA_AVAILABLE.
     */
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        gatt?.readCharacteristic(characteristic) ?: false

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        gatt?.writeCharacteristic(characteristic) ?: false

    /** Turns the characteristic's indications on or off, writing its client configuration descriptor. */
    fun setCharacteristicIndication(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean {
        val gatt = gatt ?: return false
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION) ?: return false
        // Local delivery is switched first; the lock starts sending only once the descriptor write
        // below lands, which ACTION_GATT_WROTE_DESCRIPTOR reports.
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) return false
        descriptor.value = if (enabled) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            // Writing the disable value clears both notifications and indications in the
            // descriptor.
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        return gatt.writeDescriptor(descriptor)
    }

    fun enableIndications(characteristic: BluetoothGattCharacteristic, enabled: Boolean) =
        setCharacteristicIndication(characteristic, enabled)

    private fun broadcast(action: String, data: ByteArray? = null) {
        val intent = Intent(action)
        if (data != null) intent.putExtra(EXTRA_DATA, ByteUtils.bytesToHex(data))
        // Limits delivery to this app's own receivers.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_GATT_WROTE_DESCRIPTOR = "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR"
        const val ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE"
        const val ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED"
        const val EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA"
        /**
         * The standard Bluetooth client characteristic configuration descriptor.
         */
        private val CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
