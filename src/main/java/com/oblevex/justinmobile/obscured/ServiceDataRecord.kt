package com.oblevex.justinmobile.obscured

/**
 * One advertising data structure of a scan record: its AD type and data.
 */
class ServiceDataRecord(val type: Int, val data: ByteArray) {
    /**
     * Type in decimal, then the data as hex: type 0x0A shows as "10:" and its bytes.
     */
    override fun toString() = "$type:" + ByteUtils.bytesToHex(data)

    object Parser {
        /** The records by AD type (length, type, data; a zero length ends the record). */
        fun parseRecords(scanRecord: ByteArray): Map<Int, ServiceDataRecord> {
            // Keeps scan order; a repeated type keeps its first position but the later data.
            val records = LinkedHashMap<Int, ServiceDataRecord>()
            var index = 0
            while (index < scanRecord.size) {
                // Read unsigned, so 0x80 is 128, not -128.
                val length = scanRecord[index].toInt() and 0xFF
                // A length past the end stops parsing; the records before it are kept.
                if (length == 0 || index + 1 + length > scanRecord.size) break
                val type = scanRecord[index + 1].toInt() and 0xFF
                // The data is length minus one bytes after the type: for 02 0A F4 it is the single
                // byte F4.
                records[type] = ServiceDataRecord(type, scanRecord.copyOfRange(index + 2, index + 1 + length))
                // The next structure starts after the length byte and length more bytes.
                index += length + 1
            }
            return records
        }

        /** The TX power level (type 0x0A), in dBm. */
        fun getTxPower(record: ServiceDataRecord): Int = record.data[0].toInt()

        /** The first 128-bit service UUID (type 0x07), big-endian; the advertisement holds it little-endian. */
        fun getUuidBytes(record: ServiceDataRecord): ByteArray = record.data.take(16).reversed().toByteArray()

        /** The manufacturer specific data (type 0xFF) as the lock's proximity packet. */
        fun toProximityPacket(record: ServiceDataRecord): ProximityPacket? = ProximityPacket(record.data)
    }
}

/**
 * The manufacturer data of a lock that takes digital keys: company identifier (2 bytes), status
 * byte, proximity byte (1 when the lock opens only near by).
 */
class ProximityPacket(private val data: ByteArray) {
    /**
     * Reads data[3]: a packet shorter than 4 bytes throws, so check hasValidHeader first.
     */
    val isNear: Boolean
        get() = getProximity().value == 1

    /**
     * Exactly 4 bytes; longer data is not valid either.
     */
    fun hasValidHeader() = data.size == 4

    /**
     * Signed: 0x80 reads as -128.
     */
    fun getStatusByte() = data[2].toInt()

    fun getProximity() = Proximity(data[3].toInt())

    class Proximity(val value: Int) {
        // Only 0 and 1 are valid; isNear does not check this.
        fun isValid() = value == 0 || value == 1
    }
}

/**
 * Legacy locks advertise the lock service's UUID.
 */
object LegacyDeviceFilter {
    private val SERVICE = java.util.UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")

    /**
     * The UUID as 16 bytes, high half then low half, for comparing with getUuidBytes.
     */
    fun legacyId(): ByteArray =
        ByteUtils.concat(ByteUtils.longToBytes(SERVICE.mostSignificantBits), ByteUtils.longToBytes(SERVICE.leastSignificantBits))!!
}
