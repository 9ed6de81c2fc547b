package com.telmerex.mobile.sdk.api.exception;

import com.telmerex.mobile.sdk.api.types.ApiError;

/**
 * Exception carrying the SDK status that caused it.
 */
public class TelmerexSdkException extends Exception {

    /**
     * Kept exactly as passed, which may be null; the message already holds its string form.
     */
    private ApiError mStatus;

    /**
     * Constructor for an SdkException
     * 
     * @param status object holding the status value that led to the 
     *   exception being thrown.
     */
    public TelmerexSdkException(ApiError status) {
        // The status is appended through its string form, so a null status gives a message ending
        // in "null".
        super("ACME Mobile Sdk Exception: " + status);
        mStatus = status;
    }
}
