/*
 * Hex string extensions that hand parsing and validation to HexUtils2.
 */
package com.oblevex.justinmobile.obscured

internal fun String.parseByte(): Byte = HexUtils2.hexToByte(this)

internal fun String.isValidHex(): Boolean = HexUtils2.isValidHex(this)

internal fun String.parseBytes(): ByteArray = HexUtils2.hexToBytes(this)
