/*
 * Builds an ERROR-type adjustment from an optional ApiException and an optional sequence number.
 * It passes a message entry and an error-code entry to the Adjustment base, and reports a delta of
 * one under its own key. The companion computes the three key strings once, at class
 * initialization, before any constructor can read them. Its helpers turn missing input into empty
 * text.
 */
package app.codec

import app.codec.StackTraceUtils.stackTraceToString
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.Collections

class ErrorAdjustment(exception: ApiException?, sequence: Int?) : Adjustment(Event.Type.ERROR, messageKey.to(messageOf(sequence, exception)), errorCodeKey.to(codeOf(exception))) {

    /**
     * Passes a null sequence, so the message holds only the stack trace text, or nothing when the
     * exception is also null.
     */
    constructor(exception: ApiException?) : this(exception, null)

    /**
     * Builds a new single-entry map on each read, and the count is always 1 whatever the input
     * was.
     */
    override val delta: Map<String, Number> get() = Collections.singletonMap(deltaKey, 1)

    companion object {
        private var messageKey: String
        private var errorCodeKey: String
        private var deltaKey: String

        // Each key is assigned twice, and the second assignment is the value that stays in effect.
        init {
            errorCodeKey = StringDecryptor.decrypt("", (XorKeyB.key() xor 0x1006ed58).toChar(), (KeyConstantsB.key() xor 0x286f9397).toChar(), (CharConstantsE.key() xor 0x10713c42).toChar())
            messageKey = StringDecryptor.decryptAlt("", (XorKeyB.key() xor 0x1006ed71).toChar(), (XorKeyC.key() xor 0x9482534a.toInt()).toChar())
            deltaKey = StringDecryptor.decryptAlt("", (XorKeyB.key() xor 0x1006ed1d).toChar(), (CharConstantsE.key() xor 0x10713c46).toChar())
            errorCodeKey = StringDecryptor.decrypt("", (KeyConstantsB.key() xor 0x286f93d6).toChar(), (CharConstantsE.key() xor 0x10713c13).toChar(), (KeyConstantsB.key() xor 0x286f93b6).toChar())
            messageKey = StringDecryptor.decrypt("", (CharConstantsE.key() xor 0x10713cb5).toChar(), (XorKeyC.key() xor 0x948253ef.toInt()).toChar(), (CharConstantsE.key() xor 0x10713c47).toChar())
            deltaKey = StringDecryptor.decrypt("", (XorKeyC.key() xor 0x94825389.toInt()).toChar(), (CharConstantsE.key() xor 0x10713c72).toChar(), (XorKeyB.key() xor 0x1006ed25).toChar())
        }

        // A non-null sequence is placed between two decoded pieces of text, and the exception's
        // stack trace follows if present, so both null gives empty text.
        private fun messageOf(sequence: Int?, exception: ApiException?): String = (if (sequence == null) "" else StringDecryptor.decryptAlt("", (XorKeyB.key() xor 0x1006ed67).toChar(), (XorKeyB.key() xor 0x1006ed21).toChar()) + sequence + StringDecryptor.decryptAlt("", (CharConstantsE.key() xor 0x10713cf2).toChar(), (XorKeyB.key() xor 0x1006ed25).toChar())) + (exception?.let { stackTraceToString(it) } ?: "")
        // Null-safe on both the exception and its error code.
        private fun codeOf(exception: ApiException?): String = exception?.errorCode?.name ?: ""
    }
}
