package com.oblevex.justinmobile.obscured

/**
 * The key tags the protocols use: the audit (v0200) and its legacy form, and kN, the key of the
 * secure session.
 */
object ProtocolTags {
    /**
     * vals, read when ProtocolTags is first used.
     */
    val auditTag: ByteArray = CharacteristicCodes.code11
    val legacyAuditTag: ByteArray = CharacteristicCodes.code10
    val knTag: ByteArray = CharacteristicCodes.code2
}

/**
 * The key tags the v0100 session sends: the IDD and access token, and the AES key that signs the
 * lock's random nonce.
 */
object TagKeys {
    /**
     * Functions, not vals: CharacteristicCodes is read on each call.
     */
    fun iddAndAt(): ByteArray = CharacteristicCodes.code0

    fun signedRandom(): ByteArray = CharacteristicCodes.code1
}
