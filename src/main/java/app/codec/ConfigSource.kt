package app.codec

import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * How the phone meets a reader over BLE ([BleReaderConfig]): the reader's service, its signal
 * thresholds, and the GATT connection's timeouts and options.
 */
interface ConfigSource {
    fun getServiceName(): String
    fun isEncrypted(): Boolean
    fun getLabel(): String
    fun getFlags(): Int
    fun getCodes(): List<Int>
    fun getOpeningTypes(): Set<OpeningType>
    fun getMinRssi(): Int
    fun getMaxRssi(): Int
    fun getDefaultRssi(): Int
    fun getRssiThreshold(): Int
    fun autoConnect(): Boolean
    fun getMaxRetries(): Int
    fun getConnectionTimeout(): Int
    fun getApduTimeout(): Int
    fun getApduFragmentTimeout(): Int
    fun getReadTimeout(): Long
    fun getDisconnectionTimeout(): Int
    fun getConnectionPriority(): Int
    fun shouldNegotiateMtu(): Boolean
    fun getEotPayload(): ByteArray
    fun getPriority(): Int
    fun isAutoRetry(): Boolean
    fun getSessionToken(): String?
    fun isLegacyMode(): Boolean
    fun getOptions(): Int
    fun getFilterName(): String?
    fun getAlias(): String?
    fun isDebug(): Boolean
    fun isPassive(): Boolean
    fun getScanWindow(): Int
    fun getDisplayName(): String

    /** How a GATT connection is made (the GATT classes name it Options, ConnectOptions and Callback). */
    interface Options {
        fun autoConnect(): Boolean
        fun transportFlags(): Int
        fun physicalFlags(): Int
    }

    /**
     * Callback extends ConnectOptions extends Options, so one object answers to all three names.
     */
    interface ConnectOptions : Options

    interface Callback : ConnectOptions
}

/**
 * The BLE settings of a session: the scan interval of its controller, the connection options, and
 * what the peripheral side advertises (one service per lock service code, by the settings' UUID
 * base; legacy or extended, periodic and, if set, timed).
 */
interface BleSettings : ConfigSource, ConfigSource.Callback {
    /**
     * The controller scans once a second unless overridden.
     */
    fun getScanInterval(): Long = 1000L
    val deviceName: String? get() = null
    /**
     * Follows getCodes unless overridden, so each lock service code gives one advertised service.
     */
    val ids: List<Int> get() = getCodes()
    /**
     * Defaults favour being found fast: low-latency mode and high transmit power, at the cost of
     * battery.
     */
    val advertiseMode: Int get() = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
    val txPowerLevel: Int get() = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
    val uuidBase: String get() = BLUETOOTH_BASE_UUID
    val uuidText: String get() = BLUETOOTH_BASE_UUID
    val hexKey: String get() = ""
    val payloadKey: String get() = ""
    val payloadSalt: String get() = ""
    val manufacturerId: Int get() = 0
    /**
     * By default advertising is legacy and untimed.
     */
    val isExtended: Boolean get() = false
    val isTimed: Boolean get() = false
    val fieldA: Int get() = 0
    val fieldB: Int get() = 0
    val fieldC: Int get() = 0
    val fieldD: Int get() = 0
    val fieldE: Int get() = 0
    val fieldF: Int get() = 0
    val fieldG: Int get() = 0
    val fieldH: Int get() = 0
}

/**
 * The Bluetooth base UUID; a 16-bit code fills the first group's last four hex digits, e.g. 0x180A
 * gives 0000180A-0000-1000-8000-00805F9B34FB.
 */
const val BLUETOOTH_BASE_UUID = "00000000-0000-1000-8000-00805F9B34FB"

/**
 * What a scan looks for and how (the API's ScanConfiguration): the Bluetooth mode, the lock
 * service codes and their UUIDs, the scan mode, filter and settings, the RSSI sensitivity, and
 * how long a reader stays known after its last advertisement.
 */
interface AdvertiseIds {
    fun bluetoothMode(): BluetoothMode
    fun lockServiceCodeUuids(): Map<Int, UuidPair>
    fun scanMode(): ScanMode
    fun scanFilterBuilder(): ScanFilter.Builder?
    fun scanSettings(): ScanSettings?
    fun rssiSensitivity(): RssiSensitivity
    fun scanTimeout(): Long
    fun scanCleanupInterval(): Long
    fun defaultAdvertisementVendorData(): ByteArray
}

/** The same scan configuration, as the cache, scanner and peripheral files name it. */
typealias ScanSettings2 = AdvertiseIds
typealias ScannerSettings = AdvertiseIds
typealias ScanHost = AdvertiseIds
