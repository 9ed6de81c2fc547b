package com.oblevex.justinmobile.obscured

internal fun String.parseByte(): Byte = HexParser.parseByte(this)

internal fun String.isValidHex(): Boolean = HexParser.isValidHex(this)

internal fun String.parseBytes(): ByteArray = HexParser.parseBytes(this)
