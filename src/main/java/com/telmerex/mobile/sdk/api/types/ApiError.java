package com.telmerex.mobile.sdk.api.types;

/**
 * Status handed to the app: the code of the call or event, and the error behind it.
 */
public interface ApiError {

    ErrorCode getStatus();

    boolean isOk();

    /**
     * The error behind the status, with its category and numeric code.
     */
    SdkErrorInfo getError();
}
