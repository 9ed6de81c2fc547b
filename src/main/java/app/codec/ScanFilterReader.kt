package app.codec

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.SignalFilter

/**
 * A reader heard by the scan, at its Bluetooth address: its signal through its [SignalFilter], and
 * what its last advertisement said. It is in proximity while it takes openings and its signal
 * reaches its RSSI threshold, lowered by [HIGH_SENSITIVITY_DBM] with high sensitivity.
 */
class ScanFilterReader(
    private val address: String,
    settings: ReaderSettings,
    params: ConnectionParams,
    private val signalFilter: SignalFilter,
) : Reader, Device2 {
    @Volatile
    private var state: ScanRequest = params
    @Volatile
    private var reading = Reading(settings.defaultRssi, 0)
    @Volatile
    private var threshold = settings.rssiThreshold

    override fun address(): String = address

    override fun reading(): Reading = reading

    override fun state(): ScanRequest = state

    override fun update(record: PooledRecord, request: ScanRequest, rssiSensitivity: RssiSensitivity) {
        state = request
        reading = Reading(signalFilter.filter(record.code), record.timestamp)
        // E.g. a threshold of -70 with HIGH sensitivity becomes -80, so a reader at -75 dBm counts
        // as in proximity.
        threshold = request.readerSettings().rssiThreshold - if (rssiSensitivity == RssiSensitivity.HIGH) HIGH_SENSITIVITY_DBM else 0
    }

    /**
     * Both must hold: a reader with priority 0 or below never counts, however strong its signal.
     */
    fun isInProximity(): Boolean = state.readerSettings().isActive() && reading.rssi() >= threshold

    /** A reader heard over BLE says nothing of a network connection. */
    override fun isNetworkSupported(): Boolean = false

    /** The reader as the app gets it. */
    fun createHandle(): Reader = this

    override fun toString(): String = "Reader $address ${state.name()} ${reading.rssi()} dBm"
}

/**
 * The scan's cache of readers: each device heard becomes the reader [createReaderFilter] makes,
 * and the app gets readers as [toReaderHandle] hands them out.
 */
abstract class BaseReaderFilter<T>(
    scanHost: ScanHost,
    handler: BleScanRunner,
    scanCallback: ScanCallback2,
    cacheStats: CacheStats,
) : DeviceCache<ScanFilterReader>(scanHost, handler, scanCallback, cacheStats) {

    abstract fun createReaderFilter(name: String, connectionParams: ConnectionParams): ScanFilterReader

    abstract fun toReaderHandle(reader: T): T

    /**
     * The address is passed as the reader filter's name argument.
     */
    override fun createDevice(address: String, request: ScanRequest): ScanFilterReader = createReaderFilter(address, request)

    override fun updateDevice(device: ScanFilterReader): ScanFilterReader = device

    /** The readers heard, strongest first. */
    @Suppress("UNCHECKED_CAST")
    fun listReaders(): List<T> = devicesSorted().map { toReaderHandle(it as T) }

    /**
     * Keeps the strongest-first order of devicesSorted, filtered to readers in proximity.
     */
    fun inProximity(): List<ScanFilterReader> = devicesSorted().filter { it.isInProximity() }

    fun stop() {
        stopTimer()
        clear()
    }
}
