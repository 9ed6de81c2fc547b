package app.codec

/** What the SDK keeps about its endpoint: the checksum of the properties last sent, the session's key and whether it expired. */
interface DeviceInfo {
    fun storedChecksum(): Long

    fun store(properties: String)

    /**
     * Null when there is no session key.
     */
    fun sessionKey(): String?

    fun isExpired(): Boolean
}
