package com.oblevex.justinmobile.obscured

/**
 * The frame layer of the v0200 stack. Only plain frames are built: each packet goes to the
 * protocol as it is, outside a secure session (the secure frames are not in the sources).
 */
class SspLayer(private val protocol: JustinMobileProtocol) {
    /**
     * false for the plain path of the class comment: every packet takes it.
     */
    fun processPacket(input: ByteArray): ByteArray = protocol.processPacket(input, false)
}
