/*
 * Drives one reader opening at a time over GATT. Each GATT callback is queued on the session's
 * runner as a GattOperation that carries this object as its error handler, and it runs only while
 * its Connection is not closed. The Connection holds the gatt, the notifying characteristic and
 * the opened and closed flags, while the outer class keeps the current Connection. The steps must
 * go in order: connect, priority, an optional MTU exchange, service discovery, descriptor write,
 * then channel connect. Only after that are reader messages answered, and ending an opening goes
 * through Connection.close, which reports to the ConnectionListener once.
 */
package app.codec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import java.util.UUID

/** Handles a GATT step that failed ([GattOperation]). */
fun interface GattErrorHandler {
    fun handleError(gatt: BluetoothGatt, exception: BleException)
}

/** The BLE session a GATT connection reports to: a reader opened, closed or failed. */
interface ConnectionListener {
    fun runner(): BleScanRunner

    fun onOpened(reader: ScanFilterReader, openingType: OpeningType)

    fun onClosed(reader: ScanFilterReader, result: OpeningResult)

    fun onFailed(reader: ScanFilterReader, openingType: OpeningType, status: OpeningStatus)

    /** The session's scanner, GATT and reader cache, once its scan has started. */
    fun attach(controller: BaseScanner, handle: BaseBleGatt, worker: ReaderFilterAdapter)
}

typealias SessionListenerBase = ConnectionListener
typealias BleGattCallback = GattCallbackHandler

/**
 * Opens a reader over GATT. The phone connects, asks for its connection priority and, where it
 * can, a larger MTU, finds the reader's service (one of the lock service codes' UUIDs) and in it
 * the characteristic that notifies, and turns its notifications on; then it opens its channel to
 * the keys. The reader notifies messages: 00 and a command APDU, which the phone answers by
 * writing 00 and the keys' response; or 01 and its status payload, which ends the opening. The
 * subclasses connect as each Android version allows.
 */
abstract class BaseBleGatt(
    @JvmField val context: Context,
    private val runner: BleScanRunner,
    private val uuids: Map<Int, UuidPair>,
    @JvmField val listener: ConnectionListener,
    private val config: ConfigSource,
    private val options: ConfigSource.Options,
) : GattErrorHandler {

    /**
     * Priority handed to setConnectionPriority once connected; it stays -1 until
     * ModeSettingsProvider or ScanStartTask sets it, the latter from DeviceFilter.
     */
    @Volatile
    var connectionPriority = -1
    @Volatile
    private var sessionState: SessionState? = null
    /**
     * The opening under way; open replaces it, and Connection.close clears it only while it is
     * still that connection, so an earlier opening's close leaves a later one in place.
     */
    @Volatile
    private var connection: Connection? = null

    /**
     * Returns false when no MTU exchange was started, and connected then discovers services at
     * once; otherwise nothing here starts discovery until notifyMtu is called.
     */
    abstract fun negotiateMtu(gatt: BluetoothGatt): Boolean

    abstract fun onMtuUpdated(mtu: Int)

    abstract fun connect(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt

    abstract fun setConnectionPriority(gatt: BluetoothGatt, priority: Int)

    open fun connectGatt(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt? = connect(device, callback)

    fun context(): Context = context

    fun appContext(): Context = context.applicationContext

    fun config(): ConfigSource = config

    fun connectOptions(): ConfigSource.Options = options

    fun connectionConfig(): ConfigSource.Options = options

    fun setSessionState(state: SessionState) {
        sessionState = state
    }

    fun connectionHandle(): Connection? = connection

    /** Connects to the reader and opens it through [channel]. */
    fun open(reader: ScanFilterReader, openingType: OpeningType, channel: ReaderChannel) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The Connection is stored before connectGatt runs, so handleError and connectionHandle
        // already see it; its gatt is set only when connectGatt returns, and may be null.
        val opening = Connection(reader, openingType, channel)
        connection = opening
        opening.gatt = connectGatt(adapter.getRemoteDevice(reader.address()), opening.callback)
    }

    /** Ends the connection, if any. */
    fun destroy() {
        connection?.close(null)
    }

    /**
     * Closes the current connection as failed, whichever gatt the error came from; close(null)
     * reports FAILED.
     */
    override fun handleError(gatt: BluetoothGatt, exception: BleException) {
        connection?.close(null)
    }

    /** One opening of one reader. */
    inner class Connection(
        private val reader: ScanFilterReader,
        private val openingType: OpeningType,
        private val channel: ReaderChannel,
    ) {
        var gatt: BluetoothGatt? = null
        private var characteristic: BluetoothGattCharacteristic? = null
        private var opened = false
        private var closed = false

        val callback = object : GattCallbackHandler() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Here super runs directly on the callback's thread, while the other callbacks
                // call super inside the queued step, before its action.
                super.onConnectionStateChange(gatt, status, newState)
                step(gatt, {}) {
                    // Connection states other than connected and disconnected are ignored.
                    if (newState == BluetoothProfile.STATE_CONNECTED) connected(it) else if (newState == BluetoothProfile.STATE_DISCONNECTED) close(null)
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
                step(gatt, { super.onMtuChanged(gatt, mtu, status) }) { onMtuUpdated(mtu) }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                step(gatt, { super.onServicesDiscovered(gatt, status) }) { servicesDiscovered(it) }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                step(gatt, { super.onDescriptorWrite(gatt, descriptor, status) }) { notificationsOn() }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                step(gatt, { super.onCharacteristicWrite(gatt, characteristic, status) }) {}

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                // The value is read on the callback's thread before the step is queued, and a null
                // value is dropped.
                val message = characteristic.value ?: return
                step(gatt, {}) { received(it, message) }
            }
        }

        /**
         * Inside the queued operation, check runs before action, and neither runs once the
         * connection is closed; for example, the disconnect that follows MESSAGE_END finds closed
         * set and does nothing.
         */
        private fun step(gatt: BluetoothGatt, check: () -> Unit, action: (BluetoothGatt) -> Unit) {
            runner.post(object : GattOperation(gatt, this@BaseBleGatt) {
                override fun doOperation(gatt: BluetoothGatt) {
                    if (closed) return
                    check()
                    action(gatt)
                }
            })
        }

        private fun connected(gatt: BluetoothGatt) {
            setConnectionPriority(gatt, connectionPriority)
            if (!negotiateMtu(gatt)) gatt.discoverServices()
        }

        /**
         * Starts service discovery after an MTU exchange; the mtu value is not used, and nothing
         * happens while gatt is still null.
         */
        fun notifyMtu(mtu: Int) {
            gatt?.discoverServices()
        }

        @Suppress("DEPRECATION")
        private fun servicesDiscovered(gatt: BluetoothGatt) {
            // Takes the first pair, in the map's iteration order, whose service the reader offers;
            // a missing service, characteristic or descriptor throws BleException inside the
            // queued step.
            val service = uuids.values.firstNotNullOfOrNull { gatt.getService(it.serviceUuid) }
                ?: throw BleException("The reader has no service of the lock service codes")
            val notifying = service.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            } ?: throw BleException("The reader's service has no characteristic that notifies")
            val descriptor = notifying.getDescriptor(CLIENT_CONFIGURATION)
                ?: throw BleException("The reader's characteristic has no client configuration")
            // Kept so that received can write responses on the same characteristic the reader
            // notifies on.
            characteristic = notifying
            gatt.setCharacteristicNotification(notifying, true)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Its onDescriptorWrite callback runs notificationsOn, which connects the channel and
            // marks the opening as opened.
            gatt.writeDescriptor(descriptor)
        }

        private fun notificationsOn() {
            channel.connect()
            // The opened flag lets received answer messages and makes close choose onClosed over
            // onFailed.
            opened = true
            listener.onOpened(reader, openingType)
        }

        @Suppress("DEPRECATION")
        private fun received(gatt: BluetoothGatt, message: ByteArray) {
            // Messages that arrive before notifications are on are dropped, as are empty ones;
            // first bytes other than 00 and 01 are ignored.
            if (!opened || message.isEmpty()) return
            when (message[0]) {
                MESSAGE_APDU -> {
                    // For example, message 00 80 CA sends 80 CA to the channel, and a response of
                    // 90 00 is written back as 00 90 00.
                    val response = channel.transmit(message.copyOfRange(1, message.size))
                    val written = characteristic!!
                    written.value = byteArrayOf(MESSAGE_APDU) + response
                    gatt.writeCharacteristic(written)
                }
                MESSAGE_END -> {
                    // Close runs before disconnect, so SUCCESS is reported with the bytes after
                    // the type, for example 01 0A 0B giving 0A 0B; the disconnect callback then
                    // finds closed set.
                    close(OpeningResult(OpeningStatus.SUCCESS, message.copyOfRange(1, message.size)))
                    gatt.disconnect()
                }
            }
        }

        /** Ends the opening once: with the reader's result, or failed (null). */
        fun close(result: OpeningResult?) {
            // A second call, such as one from the disconnect after an error, reports nothing.
            if (closed) return
            closed = true
            if (connection === this) connection = null
            gatt?.close()
            if (opened) {
                (channel as? java.io.Closeable)?.close()
                listener.onClosed(reader, result ?: OpeningResult(OpeningStatus.FAILED, null))
            } else {
                listener.onFailed(reader, openingType, OpeningStatus.FAILED)
            }
        }
    }

    companion object {
        const val MESSAGE_APDU: Byte = 0
        const val MESSAGE_END: Byte = 1

        /** Bluetooth's Client Characteristic Configuration descriptor. */
        val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
