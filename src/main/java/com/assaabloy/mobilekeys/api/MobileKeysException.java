package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * A failed mobile keys operation, with the code that tells the app why.
 */
public class MobileKeysException extends Exception {

    private final MobileKeysApiErrorCode errorCode;

    /**
     * @param statusWord the card status that ended the operation, when there was one; subclasses
     *                   that carry it keep it themselves
     */
    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause, StatusWord statusWord) {
        // The status word is neither stored nor passed on; only the message, cause and error code
        // are kept.
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }
}
