package app.codec

import com.assaabloy.seos.access.internal.util.HexUtils
import org.bouncycastle.util.encoders.Base64

/**
 * An encrypted blob of the SDK's storage: ciphertext, IV and the alias of the key it is encrypted
 * under. Preferences keep the two byte strings as text, in the older [Kind.DEFAULT] form (Base64)
 * or the current [Kind.ALT] one (hex).
 */
class ApduResponse2(val ciphertext: ByteArray, val iv: ByteArray, val alias: String?) {

    /**
     * A null string is read as an empty one before decoding, so a missing value gives an empty
     * array.
     */
    constructor(data: String?, dataKind: Kind, iv: String?, ivKind: Kind, alias: String?) :
        this(dataKind.decode(data), ivKind.decode(iv), alias)

    fun encodeData(kind: Kind): String = kind.encode(ciphertext)

    fun encodeIv(kind: Kind): String = kind.encode(iv)

    /**
     * dataString and ivString always write the hex (ALT) form. Reading the Base64 (DEFAULT) form
     * needs the Kind passed in explicitly.
     */
    fun dataString(): String = encodeData(Kind.ALT)

    fun ivString(): String = encodeIv(Kind.ALT)

    enum class Kind {
        DEFAULT {
            override fun encode(bytes: ByteArray): String = Base64.toBase64String(bytes)
            override fun decode(text: String?): ByteArray = Base64.decode(text.orEmpty())
        },
        ALT {
            override fun encode(bytes: ByteArray): String = HexUtils.toHex(bytes)
            override fun decode(text: String?): ByteArray = HexUtils.toBytes(text.orEmpty())
        };

        abstract fun encode(bytes: ByteArray): String

        abstract fun decode(text: String?): ByteArray
    }
}
