package com.oblevex.justinmobile.obscured

import java.util.Locale

fun ByteArray.bytesToLong(): Long {
    return ByteConverter.toLong(this)
}

fun Byte.byteToHex(): String {
    val hex: String = ByteConverter.toHex(this)
    // Locale.ROOT keeps the hex uppercase regardless of the device's locale.
    return hex.uppercase(Locale.ROOT)
}

fun ByteArray.bytesToHex(): String {
    val hex: String = ByteConverter.toHexString(this)
    return hex.uppercase(Locale.ROOT)
}

fun ByteArray.toByteArray(): ByteArray {
    return ByteConverter.toByteArray(this)
}

/**
 * Returns this array followed by data.
 */
fun ByteArray.combineBytes(data: ByteArray): ByteArray {
    return ByteConverter.concat(this, data)
}
