/*
 * Broadcasts BLE advertisements for every id in the settings: one connectable periodic
 * advertisement per id and, when timed mode is on, one non-connectable 60-second advertisement per
 * id with a fixed-layout manufacturer record. start resets the callback registry, then starts the
 * periodic set and then the timed set. stop cancels the registry and stops both sets through the
 * callback lists saved when they were started. Platform start results come back through the two
 * inner callback classes, which report to the base class's notify methods. The platform advertiser
 * is fetched on first use and cached.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.util.AdvertisementErrorCodeUtils
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.mobilekeys.common.tools.StringUtils

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Bluetooth LE advertiser with periodic and timed advertisements.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleAdvertiser(
    context: Context,
    handler: CallbackHandler,
    settings: BleSettings,
    scanSettings: AdvertiseIds,
    connection: BleConnectionListener,
) : BleConnection(handler, context, settings, scanSettings, connection), ScanListener<Any?> {

    /**
     * Built with the 10-minute timeout from the companion object (600000 ms); start resets it and
     * stop cancels it.
     */
    private val callbackRegistry = CallbackRegistry(handler, this, timeoutMillis)
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Hold the callbacks returned by the start methods, because stopping an advertisement needs
     * the same callback object that started it.
     */
    private var periodicCallbacks = listOf<AdvertiseCallback>()
    private var timedCallbacks = listOf<AdvertiseCallback>()

    /**
     * Start periodic advertisement.
     *
     * Uses legacy or extended advertises depending on settings.
     *
     */
    private fun startPeriodic() {
        val baleSettings = settings
        // The adapter name is changed only when a name is configured, whereas startTimed assigns
        // it even when it is empty.
        if (!baleSettings.deviceName.isNullOrEmpty()) {
            bluetoothManager.adapter.name = baleSettings.deviceName
        }

        // Produces one advertisement per configured id, each with its own UUID derived from
        // uuidBase and that id.
        this.periodicCallbacks = baleSettings.ids.map {
            val id = it.toInt()

            val advertiserSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(baleSettings.advertiseMode)
                .setConnectable(true)
                .setTxPowerLevel(baleSettings.txPowerLevel)
                .build()

            val uuid = Expiry.buildUuid(baleSettings.uuidBase, id)

            val adData = AdvertiseData.Builder()
                .setIncludeDeviceName(!StringUtils.isEmpty(baleSettings.deviceName))
                .setIncludeTxPowerLevel(true)
                .addServiceUuid(ParcelUuid(uuid))

            val callback = PeriodicAdvertiseCallback()
            // With isExtended, the manufacturer data goes into the main advertisement packet.
            // Otherwise it goes into a scan response, and the main packet holds only the name, TX
            // power and UUID.
            if (baleSettings.isExtended) {
                val mfd = Expiry.buildPayload(baleSettings.payloadKey, baleSettings.payloadSalt)

                adData.addManufacturerData(baleSettings.manufacturerId, mfd)

                val ad = adData.build()

                log.debug("Starting extended advertising. uuid: {}, mfd: {}", uuid, HexUtils.toHex(mfd))
                // getAdvertiser either returns a value or throws, so the non-null assertion is not
                // what fails here. An exception thrown partway through the map leaves the ids
                // before it advertising and leaves periodicCallbacks unassigned.
                getAdvertiser()!!.startAdvertising(advertiserSettings, ad, callback)
            }
            else {
                val ad = adData.build()

                val mfd = Expiry.buildExtendedPayload(
                    baleSettings.payloadKey,
                    baleSettings.payloadSalt,
                    baleSettings.fieldA,
                    baleSettings.fieldB,
                    baleSettings.fieldC,
                    baleSettings.fieldD,
                    baleSettings.fieldE,
                    baleSettings.isExtended,
                    baleSettings.fieldF,
                    baleSettings.fieldG,
                    baleSettings.fieldH
                )

                log.debug("Starting legacy advertising. uuid: {}, mfd: {}", uuid, HexUtils.toHex(mfd))

                val scanResponseData = AdvertiseData.Builder()
                    .addManufacturerData(settings.manufacturerId, mfd)
                    .build()

                getAdvertiser()!!.startAdvertising(advertiserSettings, ad, scanResponseData, callback)
            }

            // The callback is the map result, so the list order matches the order of settings.ids.
            callback
        }
    }

    /**
     * Stop periodic advertisements.
     */
    private fun stopPeriodic() {
        // Stops only the advertisements whose callbacks were saved. If the list is still empty,
        // nothing is stopped, but the base class is notified anyway.
        for (callback in periodicCallbacks) {
            getAdvertiser()?.stopAdvertising(callback)
        }
        super.onPeriodicStopped()
    }

    /**
     * Build advertisement data for timed advertisement.
     */
    private fun buildTimedData(baleSettings: BleSettings, id: Int): AdvertiseData {
        // If uuidToBytes yields 16 bytes, the layout is 2 header bytes + 16 UUID bytes + 4 key
        // bytes + 1 trailing byte = 23, which fills the buffer exactly. A key shorter than 4 bytes
        // leaves zero bytes at the end of the array.
        val buffer = ByteBuffer.allocate(23)

        // Two header bytes, the UUID, the first four key bytes and a trailing constant byte
        buffer.put(2.toByte())
        buffer.put(21.toByte())

        buffer.put(uuidToBytes(Expiry.buildUuidFromText(baleSettings.uuidText, id)))
        // take(4) limits the key to its first four bytes, so a longer hexKey cannot overflow the
        // buffer.
        for (keyByte in HexUtils.toBytes(baleSettings.hexKey).take(4)) {
            buffer.put(keyByte)
        }
        buffer.put(181.toByte())

        return AdvertiseData.Builder()
            .addManufacturerData(76, buffer.array())
            .build()
    }

    /**
     * Stop timed advertisements.
     */
    private fun stopTimed() {
        for (callback in timedCallbacks) {
            getAdvertiser()?.stopAdvertising(callback)
        }
        super.onTimedStopped()
    }

    /**
     * Get [BluetoothLeAdvertiser] instance.
     */
    @Throws(IllegalStateException::class)
    private fun getAdvertiser(): BluetoothLeAdvertiser? {
        // The advertiser is looked up only once and then reused by every start and stop call.
        if (advertiser == null) {
            // Throws IllegalStateException when the adapter offers no LE advertiser, for example
            // while Bluetooth is off.
            advertiser = bluetoothManager.adapter
                .bluetoothLeAdvertiser ?: throw IllegalStateException(
                    u3c1u3c1u3c1u3c1u3b6u3c1u3c1.ЗЗЗЗ041704170417(
                        "",
                        (u3c2u3cdu3cdu3c2u3c2u3c2u3c2.љ0459љ04590459љ0459() xor 0x1006ed79).toChar(),
                        (u3c2u3cdu3cdu3c2u3c2u3c2u3c2.љ0459љ04590459љ0459() xor 0x1006ed20).toChar()
                    )
                )
        }

        return advertiser
    }

    /**
     * Start timed advertisement.
     */
    private fun startTimed() {
        val baleSettings = settings
        bluetoothManager.adapter.name = baleSettings.deviceName

        timedCallbacks = baleSettings.ids.map {
            val id = it.toInt()
            val advertiserSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(baleSettings.advertiseMode)
                .setConnectable(false)
                .setTimeout(60 * 1000)
                .setTxPowerLevel(baleSettings.txPowerLevel)
                .build()

            val adData = buildTimedData(baleSettings, id)
            val callback = TimedAdvertiseCallback()

            getAdvertiser()!!.startAdvertising(advertiserSettings, adData, callback)

            callback
        }
    }

    /**
     * Stop all advertisements.
     */
    override fun stop(): Boolean {
        // The registry is cancelled before stopping, then the periodic set is stopped before the
        // timed set; each stop method also notifies the base class.
        callbackRegistry.cancelAll()
        stopPeriodic()
        stopTimed()

        return true
    }

    override fun isAvailable(): Boolean = BleSupportHelper.isBleEnabled(context, true)


    /**
     * Start advertisement.
     *
     * Timed advertisements are only started when enabled in the settings.
     */
    override fun start(): Boolean {
        // The registry is reset before anything starts, so callbacks from this start are counted
        // against fresh state. The periodic set always starts; the timed set is only added on top
        // of it.
        callbackRegistry.resetAll()
        startPeriodic()

        if (settings.isTimed) {
            startTimed()
        }

        return true
    }

    /**
     * ScanListener hook: whatever value arrives, onReady runs only when the base class reports
     * isReady.
     */
    override fun run(value: Any?) {
        if (isReady()) {
            onReady()
        }
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(BleAdvertiser::class.java)

        private val timeoutMillis = TimeUnit.MINUTES.toMillis(10)
    }

    inner class PeriodicAdvertiseCallback : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            log.error("onStartFailure {}", AdvertisementErrorCodeUtils.asString(errorCode))
            // A failure to start any one id's advertisement is reported as a periodic failure; the
            // failing id is not passed on.
            notifyPeriodicFailure()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            notifyPeriodicSuccess()
            log.debug("onStartSuccess.")
        }
    }

    inner class TimedAdvertiseCallback : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            log.error("onStartFailure {}", AdvertisementErrorCodeUtils.asString(errorCode))
            // Timed failures go to their own notify method so the base class can tell them apart
            // from periodic failures.
            notifyTimedFailure()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            notifyTimedSuccess()
            log.debug("onStartSuccess.")
        }
    }

}
