package app.codec

import com.assaabloy.seos.access.domain.SeosTag

/** Tags of GENERAL AUTHENTICATE's dynamic authentication data (ISO/IEC 7816-4 template 7C). */
object SeosTags {
    /**
     * Unlike SeosResponse.parseTemplate, data without a 7C template is not an error here.
     */
    private val TEMPLATE = SeosTag(0x7C)

    /** Challenge or cryptogram. */
    @JvmField val primaryTag = SeosTag(0x81)

    /** Response to the challenge. */
    @JvmField val challengeAltTag = SeosTag(0x82)

    /** Ephemeral public key. */
    @JvmField val eccAltTag = SeosTag(0x85)

    /** The objects of the 7C template, or of the data itself when there is none. */
    @JvmStatic
    fun parse(data: ByteArray): TlvNode = TlvNode(data).let { node -> node.bytesOf(TEMPLATE)?.let { TlvNode(it) } ?: node }
}
