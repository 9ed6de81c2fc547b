package com.oblevex.justinmobile.obscured

class ProtocolInfo(private val data: String, bleVersion: BleVersion) {
    val header: String
    var parameters = ""
        private set
    var payload: DeviceIds? = null
        private set

    // The names the flows read them by: the version string, the status byte and the IDs.
    val version: String
        get() = parameters
    val status: String
        get() = header
    val versionCode: String
        get() = header
    val deviceIds: DeviceIds?
        get() = payload

    init {
        // data is a hex string with two characters per byte. BLE 1 must be exactly 6 characters,
        // so it carries no payload; BLE 2 needs at least 6. Other versions are not checked, and
        // short data then makes substring throw before runCatching.
        if (bleVersion == BleVersion.VERSION_BLE_1 && data.length != 6) {
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 bytes and got " + data.length)
        }
        if (bleVersion == BleVersion.VERSION_BLE_2 && data.length < 6) {
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 or more bytes and got " + data.length)
        }

        // Take the first byte as the header
        header = data.substring(0, 2)

        // Take the 2 following bytes as the parameters
        val parametersUnparsed = data.substring(2, 6)
        val payloadUnparsed = data.substring(6)

        // Parse failures are rethrown as IllegalArgumentException, keeping the original as the
        // cause.
        runCatching {
            // Parse the parameters
            val parametersLittleEndian = HexUtils2.hexToBytes(parametersUnparsed)

            // Reverse the order, as they come in little endian order
            parametersLittleEndian.reverse()

            // And convert them into hexadecimal string
            parameters = ByteUtils.bytesToHex(parametersLittleEndian)


            // Finally, parse the payload, if there is one
            if (payloadUnparsed.isNotEmpty()) {
                // Every version other than BLE 1 maps to NFC/BLE version 2.
                val nfcBleV = if (bleVersion == BleVersion.VERSION_BLE_1) NfcBleVersion.VERSION_BLE_1 else NfcBleVersion.VERSION_BLE_2
                payload = DeviceIds(if (payloadUnparsed.isEmpty()) byteArrayOf(0) else HexUtils2.hexToBytes(payloadUnparsed), nfcBleV)
            }
        }.onFailure {
            // Any other error is wrapped into an IllegalArgumentException
            throw it as? IllegalArgumentException ?: IllegalArgumentException(it)
        }
    }
}
