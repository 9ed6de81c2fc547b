/*
 * Runs the phone's advertising side of BLE openings. BleConnection maps its parent's connect steps
 * onto the subclass's start, stop and availability checks, and tells the listener when periodic
 * advertising starts, pauses or stops. GattServerManager, made by buildScanner, opens a GATT
 * server and starts the advertiser's scan. It then relays a reader's writes: an APDU message goes
 * to the keys' channel and is answered by notification, and an end message closes the exchange and
 * posts the result on the event bus. A reader must write the descriptor (which records the
 * characteristic to notify on) and connect (which opens the channel) before its writes are acted
 * on.
 */
package app.codec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType

/**
 * The advertising side's [BleController] ([BleAdvertiser]): its scheduled step starts the
 * advertisements while Bluetooth can advertise, its reset stops them; it keeps whether they run.
 */
abstract class BleConnection(
    handler: CallbackHandler,
    context: Context,
    settings: BleSettings,
    advertiseIds: AdvertiseIds,
    private val listener: BleConnectionListener,
) : BleController(handler, context, settings, advertiseIds, listener) {

    /**
     * Set by notifyPeriodicSuccess, and cleared by notifyPeriodicFailure and onPeriodicStopped;
     * isReady reports it.
     */
    private var periodic = false
    /**
     * Tracked apart from the periodic flag; changing it tells the listener nothing.
     */
    private var timed = false

    abstract fun start(): Boolean

    abstract fun stop(): Boolean

    abstract fun isAvailable(): Boolean

    /**
     * The parent's connect attempt starts advertising through the subclass's start.
     */
    override fun attemptConnect(): Boolean = start()

    /**
     * doConnect returns whatever the subclass's stop returns.
     */
    override fun doConnect(): Boolean = stop()

    /**
     * The parent sees this side as busy whenever the subclass reports itself available.
     */
    override fun isBusy(): Boolean = isAvailable()

    /**
     * Success and failure of the periodic advertisements reach the listener as onModeStart and
     * onModePause; a stop reaches it as onModeStop.
     */
    fun notifyPeriodicSuccess() {
        periodic = true
        listener.onModeStart()
    }

    fun notifyPeriodicFailure() {
        periodic = false
        listener.onModePause()
    }

    fun notifyTimedSuccess() {
        timed = true
    }

    fun notifyTimedFailure() {
        timed = false
    }

    fun onPeriodicStopped() {
        periodic = false
        listener.onModeStop()
    }

    fun onTimedStopped() {
        timed = false
    }

    /** The periodic advertisements run; they are renewed when their time is up. */
    fun isReady(): Boolean = periodic

    /**
     * Delegates to the parent's restart.
     */
    fun onReady() = restart()

    /** The GATT server readers connect to while this advertises. */
    fun buildScanner(runner: BleScanRunner, context: Context, holder: BleScanHolder, settings: BleSettings): GattServerManager =
        GattServerManager(this, runner, context, holder, settings)
}

/**
 * The phone's GATT server on the peripheral side: one service per lock service code, with one
 * characteristic a reader writes to and gets notifications from, in the messages of
 * [BaseBleGatt] (00 and an APDU, answered 00 and the keys' response; 01 and a status payload to
 * end). It starts the advertisements when it opens.
 */
class GattServerManager(
    private val advertiser: BleConnection,
    private val runner: BleScanRunner,
    private val context: Context,
    private val holder: BleScanHolder,
    private val settings: BleSettings,
) {
    private var server: BluetoothGattServer? = null
    private var reader: BluetoothDevice? = null
    private var channel: ReaderChannel? = null
    private var characteristic: BluetoothGattCharacteristic? = null

    fun start() {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val callback = GattServerCallback(runner, this)
        // When no server can be opened, no services are added and the scan is not started.
        val opened = manager.openGattServer(context, callback) ?: return
        // The callback gets the server before the services exist, so it can answer requests as
        // soon as they are added.
        callback.setServer(opened)
        server = opened
        for (uuids in holder.scanConfig.lockServiceCodeUuids().values) {
            val service = BluetoothGattService(uuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // The characteristic reuses the service's UUID; a reader may write it and be notified
            // on it.
            val exchange = BluetoothGattCharacteristic(uuids.serviceUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            // Notifications reach a reader only after it writes this client configuration
            // descriptor, which leads to onDescriptorWrite.
            exchange.addDescriptor(BluetoothGattDescriptor(BaseBleGatt.CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(exchange)
            opened.addService(service)
        }
        holder.stopped = false
        advertiser.startScan()
    }

    /**
     * The advertiser is reset before the server closes; ended(null) then frees any open channel
     * without posting an event.
     */
    fun stop() {
        advertiser.reset()
        server?.close()
        server = null
        ended(null)
    }

    /**
     * The coordinator started here is stopped in ended.
     */
    fun connect(device: BluetoothDevice) {
        reader = device
        holder.coordinator.start()
    }

    fun onDescriptorWrite(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        // Until this is set, APDU writes go unanswered.
        characteristic = descriptor.characteristic
    }

    /** The reader turned notifications on: the keys' channel opens, once. */
    fun onDeviceConnected(device: BluetoothDevice) {
        // A second connection, or an opening already in the slot (such as one from the central
        // side), leaves the current opening alone.
        if (channel != null || holder.slot.value != null) return
        // A copy, so this opening has a channel of its own.
        val opening = holder.channel.copy()
        opening.connect()
        channel = opening
        // Filling the slot makes BleModeState.open return early while this opening lasts.
        holder.slot.value = ActiveReader(NfcReader(), OpeningType.SEAMLESS)
    }

    fun onNotificationDisabled(device: BluetoothDevice) = ended(null)

    fun onMtuChanged(device: BluetoothDevice, mtu: Int) {}

    @Suppress("DEPRECATION")
    fun onWriteRequest(device: BluetoothDevice, value: ByteArray) {
        val opening = channel ?: return
        // Empty writes and writes with any other first byte are ignored.
        if (value.isEmpty()) return
        when (value[0]) {
            BaseBleGatt.MESSAGE_APDU -> {
                val answer = characteristic ?: return
                // For a write of 00 followed by a SELECT, transmit gets the bytes after the 00,
                // and the reader is notified with 00 followed by the keys' response.
                answer.value = byteArrayOf(BaseBleGatt.MESSAGE_APDU) + opening.transmit(value.copyOfRange(1, value.size))
                server?.notifyCharacteristicChanged(device, answer, false)
            }
            // The bytes after the 01 become the result's payload, with status SUCCESS.
            BaseBleGatt.MESSAGE_END -> ended(OpeningResult(OpeningStatus.SUCCESS, value.copyOfRange(1, value.size)))
        }
    }

    fun onDeviceDisconnected(device: BluetoothDevice) = ended(null)

    /**
     * Does nothing without an open channel. The state is cleared before the channel closes, and an
     * event is posted only for a result with a recorded reader, so disconnects and notifications
     * turned off end without one.
     */
    private fun ended(result: OpeningResult?) {
        val opening = channel ?: return
        val active = holder.slot.value
        channel = null
        reader = null
        holder.slot.value = null
        (opening as? java.io.Closeable)?.close()
        holder.coordinator.stop()
        if (result != null && active != null) EventBus.getInstance(context).post(BleConnectionEvent(active.reader, null, result, null))
    }
}
