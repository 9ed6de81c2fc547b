package com.oblevex.justinmobile.obscured

import java.util.Arrays

/**
 * A byte array that compares (unsigned, byte by byte) and is equal by content, for use as a key.
 */
class ComparableBytes(val data: ByteArray) : Comparable<ComparableBytes> {
    /**
     * Unsigned, so 0x80 sorts after 0x7F; an array that is a prefix of another sorts first.
     */
    override fun compareTo(other: ComparableBytes) = Arrays.compareUnsigned(data, other.data)

    override fun equals(other: Any?) = other is ComparableBytes && data.contentEquals(other.data)

    override fun hashCode() = data.contentHashCode()
}
