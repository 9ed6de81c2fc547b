package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * What a reader's advertisement says of it: its service, its settings, its name and transmit power.
 * The GATT and filter files name it ConnectionParams.
 */
class ScanRequest(
    private val uuid: UUID?,
    private val settings: ReaderSettings,
    private val name: String,
    private val txPower: Int,
) {
    fun uuid(): UUID? = uuid

    fun readerSettings(): ReaderSettings = settings

    fun settings(): ReaderSettings = settings

    fun name(): String = name
}

typealias ConnectionParams = ScanRequest

/** A reader's settings: it takes openings while its priority is above 0, from its RSSI threshold on. */
data class ReaderSettings(
    val priority: Byte,
    val minRssi: Int,
    val maxRssi: Int,
    val defaultRssi: Int,
    val rssiThreshold: Int,
    val shouldAutoConnect: Boolean,
    val isAutoRetry: Boolean,
    val isLegacyMode: Boolean,
    val sessionToken: String?,
    val alias: String?,
    val openingTypes: Set<OpeningType>,
) {
    fun isActive(): Boolean = priority > 0
}

/**
 * Reads a reader's advertisement (AD structures): its 128-bit service UUID, its local name, and its
 * manufacturer data after the two-byte company id — priority, RSSI threshold (signed), and the
 * opening types it takes (bit n for [OpeningType] n) — or, when it sends none, the scan
 * configuration's default of those three bytes.
 */
class VendorDataParser(private val defaultVendorData: ByteArray) {

    fun parse(record: ByteArray): ScanRequest {
        var uuid: UUID? = null
        var name = ""
        var vendorData = defaultVendorData
        var index = 0
        while (index < record.size) {
            val length = record[index].toInt() and 0xFF
            if (length == 0 || index + length >= record.size) break
            val type = record[index + 1].toInt() and 0xFF
            val value = record.copyOfRange(index + 2, index + 1 + length)
            when (type) {
                0x06, 0x07 -> if (value.size >= 16) {
                    val buffer = ByteBuffer.wrap(value, 0, 16).order(ByteOrder.LITTLE_ENDIAN)
                    val low = buffer.long
                    uuid = UUID(buffer.long, low)
                }
                0x08, 0x09 -> name = String(value, Charsets.UTF_8)
                0xFF -> if (value.size >= 5) vendorData = value.copyOfRange(2, 5)
            }
            index += length + 1
        }
        val types = OpeningType.values().filterIndexed { bit, _ -> vendorData[2].toInt() shr bit and 1 == 1 }.toSet()
        val threshold = vendorData[1].toInt()
        return ScanRequest(uuid, ReaderSettings(vendorData[0], threshold, threshold, threshold, threshold, false, false, false, null, null, types), name, 0)
    }
}

/** The last signal heard from a device, and when. */
class Reading(private val rssi: Int, private val timestamp: Long) {
    fun rssi(): Int = rssi

    fun timestamp(): Long = timestamp
}

/** A device of the scan's cache: its address, last reading and advertised state. */
interface Device2 {
    fun address(): String

    fun reading(): Reading

    fun state(): ScanRequest

    /** Takes a new advertisement; the sensitivity moves the reader's RSSI threshold. */
    fun update(record: PooledRecord, request: ScanRequest, rssiSensitivity: RssiSensitivity)
}

/** How much further away a reader opens with high sensitivity: its threshold lowered by this many dBm. */
const val HIGH_SENSITIVITY_DBM = 10

/** Told as devices join, change and leave the cache. The filter adapter names it ScanCallback2. */
interface CacheObserver {
    fun add(device: Any)

    fun update(device: Any)

    fun expireDevice(device: Any)
}

typealias ScanCallback2 = CacheObserver

/** Told how the scan's cache of readers goes: the first one, some taking openings, none, all gone. */
interface CacheStats {
    fun onFirstDevice() {}

    fun onActive() {}

    fun onIdle() {}

    fun onAllExpired() {}
}
