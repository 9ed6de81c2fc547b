/*
 * Parses installation and unit IDs out of a byte array into hex strings, with the layout picked by
 * NfcBleVersion. VERSION_NFC_1 takes the whole array as an 8-byte installation ID. VERSION_BLE_2
 * and VERSION_NFC_2 split the array into TLV fields and pick the IDs by tag, and VERSION_BLE_1
 * reads nothing. Any failure surfaces as IllegalArgumentException from the constructor, and IDs
 * that are never found stay null.
 */
package com.oblevex.justinmobile.obscured

/**
 * Holds the installation and unit IDs.
 *
 * @property installationId The installation ID.
 * @property unitId The unit Id.
 */
class DeviceIds
/**
 * Ctor.
 *
 * @throws IllegalArgumentException If the IDs have an invalid structure.
 */
constructor(installationInfo: ByteArray?, version: NfcBleVersion) {
    /**
     * Gets the installation ID.
     *
     * @return The installation ID in hex string.
     */
    var installationId: String? = null
        // Set only in init, so both IDs are fixed once construction succeeds.
        private set

    /**
     * Gets the unit ID.
     *
     * @return The unit ID in hex string.
     */
    var unitId: String? = null
        private set

    init {
        try {
            when (version) {
                NfcBleVersion.VERSION_NFC_1 -> {
                    // A null array or any length other than 8 throws. For a null array, the
                    // message shows null as the byte count.
                    require(
                        !(installationInfo == null ||
                                installationInfo.size != 8)
                    ) {
                        ("Invalid installationId size, " +
                                String.format(
                                    "got %d bytes",
                                    if (installationInfo != null) installationInfo.size else null
                                ))
                    }
                    this.installationId = bytesToHex(installationInfo)
                }
                NfcBleVersion.VERSION_BLE_2 -> {
                    // A null array here leaves both IDs null without throwing.
                    installationInfo?.let { iInfo ->
                        val ids: List<TlvField> = toByteList(iInfo)

                        // Tag 0 holds the installation ID, which must be 8 bytes, and tag 1 holds
                        // the unit ID, which must be 4 bytes. Only the first field with each tag
                        // is used, and a missing tag leaves that ID null.
                        ids.firstOrNull { it.tag == 0L }?.value?.run {
                            require(!(size != 8)) {
                                String.format(
                                    "Invalid installationId size, got %d bytes",
                                    size
                                )
                            }
                            installationId = bytesToHex(this)
                        }

                        ids.firstOrNull { it.tag == 1L }?.value?.run {
                            require(size == 4) {
                                String.format(
                                    "Invalid unitId size, got %d bytes",
                                    size
                                )
                            }
                            unitId = bytesToHex(this)
                        }
                    }
                }
                // Same checks as VERSION_BLE_2, but the installation ID uses tag 1 and the unit ID
                // uses tag 2, so a tag-0 field is ignored.
                NfcBleVersion.VERSION_NFC_2 -> {
                    installationInfo?.let { iInfo ->
                        val ids: List<TlvField> = toByteList(iInfo)

                        // Retrieve installationId
                        ids.firstOrNull { it.tag == 1L }?.value?.run {
                            require(size == 8) {
                                String.format(
                                    "Invalid installationId size, got %d bytes",
                                    size
                                )
                            }
                            installationId = bytesToHex(this)
                        }

                        // Retrieve unitId
                        ids.firstOrNull { it.tag == 2L }?.value?.run {
                            require(size == 4) {
                                String.format(
                                    "Invalid unitId size, got %d bytes",
                                    size
                                )
                            }
                            unitId = bytesToHex(this)
                        }
                    }
                }
                NfcBleVersion.VERSION_BLE_1 -> {}
            }
        } catch (th: Throwable) {
            // Errors from TLV parsing or hex conversion are wrapped, so callers only ever see
            // IllegalArgumentException.
            throw if (th is IllegalArgumentException) {
                th
            } else {
                IllegalArgumentException(th)
            }
        }
    }
}
