/*
 * Provides byte-array arithmetic and conversions: big-endian number packing and unpacking, hex
 * formatting, bitwise and/or, byte rotation, multi-bit shifts, concatenation and leading-zero
 * stripping. The public operations return a new array, except rotate on a one-byte input, which
 * hands back the caller's array. The top-level functions are thin wrappers over the object, and
 * the last two pass TLV field lists to and from a fresh AuditEncoder. Length mismatches and empty
 * rotate input are reported with null rather than exceptions.
 */
package com.oblevex.justinmobile.obscured

import java.nio.ByteBuffer
import java.util.Locale

object ByteUtils {

    /**
     * Lets the shift loops read past either end of the input as the fill byte, so bits shifted in
     * from outside the array arrive as zeros.
     */
    private fun byteAtOrDefault(bs: ByteArray, i: Int, b: Byte): Byte {
        return if (i in bs.indices) {
            bs[i]
        } else {
            b
        }
    }

    /**
     * Moves every byte one place toward index 0 and wraps the first to the end, so [1, 2, 3]
     * becomes [2, 3, 1]; needs at least one byte.
     */
    private fun rotateLeft(bytes: ByteArray): ByteArray {
        val array = ByteArray(bytes.size)
        val b = bytes[0]
        bytes.copyInto(array, startIndex = 1, endIndex = bytes.size)
        array[array.size - 1] = b
        return array
    }

    /**
     * Mirror of rotateLeft: [1, 2, 3] becomes [3, 1, 2].
     */
    private fun rotateRight(bytes: ByteArray): ByteArray {
        val array = ByteArray(bytes.size)
        val b = bytes[bytes.size - 1]
        bytes.copyInto(array, destinationOffset = 1, endIndex = bytes.size - 1)
        array[0] = b
        return array
    }

    /**
     * Reads the bytes as one unsigned big-endian number, so [0x01, 0x02] gives 258; with more than
     * eight bytes the leading ones are shifted out, and an empty array gives 0.
     */
    fun bytesToLong(byteArray: ByteArray): Long {
        var result = 0L
        for (element in byteArray) {
            // Masking with 0xFF stops a negative byte from sign-extending into the high bits.
            result = (result shl 8) + (element.toLong() and 0xFF)
        }
        return result
    }

    fun byteToHex(b: Byte): String {
        // Masking gives the unsigned value, so -1 prints as "FF" rather than a sign-extended form.
        return String.format("%02X", b.toInt() and 0xFF)
    }

    fun bytesToHex(data: ByteArray): String {
        val hex = StringBuilder()
        for (b in data) {
            hex.append(byteToHex(b))
        }
        return hex.toString()
    }

    fun prepend(b: Byte, second: ByteArray): ByteArray {
        val result = ByteArray(second.size + 1)
        second.copyInto(result, destinationOffset = 1)
        result[0] = b
        return result
    }

    /**
     * ByteBuffer writes big-endian by default, so 1 becomes [0, 0, 0, 1]; longToBytes does the
     * same with eight bytes.
     */
    fun intToBytes(i: Int): ByteArray {
        return ByteBuffer.allocate(4).putInt(i).array()
    }

    fun longToBytes(l: Long): ByteArray {
        val buffer = ByteBuffer.allocate(8).apply {
            putLong(l)
        }
        return buffer.array()
    }

    fun copyBytes(bytes: ByteArray?): ByteArray? {
        return bytes?.clone()
    }

    /**
     * Shifts the whole array left by n bits as one big-endian number, filling with zeros at the
     * end; for [0x12, 0x34] and n = 4 the result is [0x23, 0x40]. Throws if data is null.
     */
    fun shiftLeftBits(data: ByteArray?, n: Int): ByteArray {
        val result = ByteArray(data!!.size)
        // A nonzero multiple of 8 is handled as an 8-bit shift with one byte less of offset
        // (byteOffset below), so each following byte is copied whole through an all-ones lowMask
        // and a zero highMask.
        var bitShift = n % 8
        if (n == 0) {
            bitShift = 0
        } else if (bitShift == 0) {
            bitShift = 8
        }
        val byteShift = n / 8
        // Low bits taken from the following byte, high bits from the current one
        val lowMask = ((1 shl bitShift) - 1).toByte()
        val highMask = lowMask.toUByte().inv()
        for (i in 0 until byteShift) {
            result[result.size - i - 1] = 0
        }
        // Example n = 8 on [0x12, 0x34]: byteShift 1, byteOffset 0, result[1] is zeroed and
        // result[0] takes data[1], giving [0x34, 0x00].
        val byteOffset = if (byteShift != 0 && bitShift == 8) byteShift - 1 else byteShift
        for (i in result.size - byteShift - 1 downTo 0) {
            val current = byteAtOrDefault(data, i + byteOffset, 0)
            val following = byteAtOrDefault(data, i + byteOffset + 1, 0)
            val highBits = (current.toUInt() shl bitShift) and highMask.toUInt()
            result[i] = (((following.toUInt() shr (8 - bitShift)) and lowMask.toUInt()) or highBits).toByte()
        }
        return result
    }

    /**
     * Returns null for an empty array and the same array instance, not a copy, for a single byte.
     */
    fun rotate(arr: ByteArray, direction: Side): ByteArray? {
        if (arr.isNotEmpty()) {
            return if (arr.size == 1) {
                arr
            } else if (Side.LEFT == direction) {
                rotateLeft(arr)
            } else {
                rotateRight(arr)
            }
        }
        return null
    }

    /**
     * Returns null when the lengths differ; or below follows the same rule.
     */
    fun and(data: ByteArray, that: ByteArray): ByteArray? {
        if (data.size != that.size) {
            return null
        }
        val result = ByteArray(data.size)
        for (i in result.indices) {
            result[i] = (data[i].toInt() and that[i].toInt()).toByte()
        }
        return result
    }

    /**
     * Right-shift counterpart of shiftLeftBits that fills with zeros at the front; for [0x12,
     * 0x34], n = 4 gives [0x01, 0x23] and n = 8 gives [0x00, 0x12], the latter through an all-zero
     * lowMask and an all-ones highMask.
     */
    fun shiftRightBits(data: ByteArray, n: Int): ByteArray {
        val result = ByteArray(data.size)
        var bitShift = n % 8
        if (n == 0) {
            bitShift = 0
        } else if (bitShift == 0) {
            bitShift = 8
        }
        val byteShift = n / 8
        val shift = 8 - bitShift
        // Low bits taken from the current byte, high bits from the preceding one
        val lowMask = ((1 shl shift) - 1).toByte()
        val highMask = lowMask.toInt().inv().toByte()
        for (i in 0 until byteShift) {
            result[i] = 0
        }
        val byteOffset = if (byteShift != 0 && bitShift == 8) byteShift - 1 else byteShift
        for (i in byteShift until result.size) {
            val preceding = byteAtOrDefault(data, i - byteOffset - 1, 0)
            val current = byteAtOrDefault(data, i - byteOffset, 0)
            val combined = ((current.toInt() shr bitShift) and lowMask.toInt()) or ((preceding.toInt() shl shift) and highMask.toInt())
            result[i] = combined.toByte()
        }
        return result
    }

    /**
     * A null side yields a copy of the other and two nulls yield null; otherwise the result is
     * bytes followed by bytes2.
     */
    fun concat(bytes: ByteArray?, bytes2: ByteArray?): ByteArray? {
        if (bytes == null) {
            return copyBytes(bytes2)
        }
        if (bytes2 == null) {
            return copyBytes(bytes)
        }
        val result = bytes.copyOf(bytes.size + bytes2.size)
        bytes2.copyInto(result, destinationOffset = bytes.size)
        return result
    }

    fun or(data: ByteArray, that: ByteArray): ByteArray? {
        if (data.size != that.size) {
            return null
        }
        val result = ByteArray(data.size)
        for (i in result.indices) {
            result[i] = (data[i].toInt() or that[i].toInt()).toByte()
        }
        return result
    }

    /**
     * An all-zero or empty input collapses to a single zero byte, so [0, 0, 5, 0] gives [5, 0] and
     * [0, 0] gives [0].
     */
    fun stripLeadingZeros(input: ByteArray): ByteArray {
        val index = input.indexOfFirst { it != 0.toByte() }
        return if (index == -1) {
            byteArrayOf(0)
        } else {
            input.copyOfRange(index, input.size)
        }
    }
}

fun ByteArray.bytesToLong(): Long {
    return ByteUtils.bytesToLong(this)
}

fun Byte.byteToHex(): String {
    val hex: String = ByteUtils.byteToHex(this)
    return hex.uppercase(Locale.ROOT)
}

fun bytesToHex(data: ByteArray): String {
    val hex: String = ByteUtils.bytesToHex(data)
    return hex.uppercase(Locale.ROOT)
}

fun toByteArray(data: ByteArray): ByteArray {
    return ByteUtils.stripLeadingZeros(data)
}

/**
 * Returns first followed by data.
 */
fun combineBytes(first: ByteArray, data: ByteArray): ByteArray {
    // The non-null assertion cannot fire here because both arguments are non-null.
    return ByteUtils.concat(first, data)!!
}

fun prependByte(b: Byte, data: ByteArray) = ByteUtils.prepend(b, data)

/**
 * An audit: the operation result followed by its TLV fields.
 */
fun buildAuditData(resultCode: Byte, tlvs: ByteArray) = ByteUtils.prepend(resultCode, tlvs)

/**
 * Each call creates its own AuditEncoder; fromByteList below does the same for the reverse
 * direction.
 */
internal fun toByteList(data: ByteArray): List<TlvField> = AuditEncoder().decode(data)

internal fun fromByteList(fields: List<TlvField>): ByteArray = AuditEncoder().encode(fields)
