package app.codec

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.seos.access.apdu.StatusWord

/**
 * Exception carrying a StatusWord
 */
class StatusWordException : MobileKeysException {
    /**
     * The status word
     */
    val statusWord: StatusWord

    /**
     * Creates a StatusWordException with a message and a cause, taking the cause's error code
     *
     * @param message     The message
     * @param cause       The cause
     * @param statusWord  The status word
     */
    constructor(
        message: String,
        cause: MobileKeysException,
        statusWord: StatusWord
    ) : super(
        message,
        cause.errorCode,
        cause,
        statusWord
    ) {
        this.statusWord = statusWord
    }

    /**
     * Creates a StatusWordException with a message
     *
     * @param message     The message
     * @param statusWord  The status word
     */
    constructor(message: String, statusWord: StatusWord) :
        this(message, null as Throwable?, statusWord)

    /**
     * Creates a StatusWordException with a message and an optional cause
     *
     * @param message     The message
     * @param cause       The cause
     * @param statusWord  The status word
     */
    constructor(
        message: String,
        cause: Throwable?,
        statusWord: StatusWord
    ) : super(
        message,
        MobileKeysApiErrorCode.INTERNAL_ERROR,
        cause,
        statusWord
    ) {
        this.statusWord = statusWord
    }
}
