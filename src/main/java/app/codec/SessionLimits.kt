package app.codec

/** The kind of reader a session serves (NFC, network, BLE), as the SDK's events name it. */
interface SessionLimits {
    /**
     * Objects report simpleClassName unless they override this.
     */
    fun describe(): String = simpleClassName()
}
