/*
 * Converts a UUID to its 16 raw bytes, and converts between byte arrays and hex strings through
 * HexUtils.
 */
package app.codec

import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.nio.ByteBuffer
import java.util.UUID

fun uuidToBytes(uuid: UUID): ByteArray {
    // ByteBuffer is big-endian by default, so the UUID's most significant byte ends up at index 0.
    val buffer = ByteBuffer.wrap(ByteArray(16))
    buffer.putLong(uuid.mostSignificantBits)
    buffer.putLong(uuid.leastSignificantBits)
    return buffer.array()
}

fun hexToBytes(str: String): ByteArray {
    return HexUtils.toBytes(str)
}

fun bytesToHex(bytes: ByteArray): String {
    return HexUtils.toHex(bytes)
}
