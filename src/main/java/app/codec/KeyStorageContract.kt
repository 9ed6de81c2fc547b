package app.codec

/**
 * An encrypted storage of byte records: records pack into one payload (ChunkCodec), which is
 * encrypted into an [ApduResponse2] under a key alias, and back.
 */
interface KeyStorageContract {
    fun encrypt(plaintext: Array<ByteArray>, sek: String?): ApduResponse2

    /**
     * Undoes encrypt, splitting the decrypted payload back into its records.
     */
    fun decrypt(input: ApduResponse2): Array<ByteArray>

    fun decryptToBytes(response: ApduResponse2): ByteArray

    fun encryptPayload(plaintext: ByteArray, sek: String?): ApduResponse2

    /**
     * Undoes encryptPayload: the bytes come back as one payload, not split into records.
     */
    fun decryptPayload(response: ApduResponse2): ByteArray

    /** The key alias this storage uses for the one asked for. */
    fun normalize(input: String?): String?

    fun isReady(): Boolean

    fun reset()
}
