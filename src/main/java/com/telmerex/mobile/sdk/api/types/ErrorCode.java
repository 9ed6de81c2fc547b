package com.telmerex.mobile.sdk.api.types;

/**
 * Which API call or event a status reports on.
 */
public enum ErrorCode {
    /**
     * OK is the one value here not named after a failing call or event.
     */
    OK,
    GENERAL_ERROR,
    CONNECT_TO_READER_FAILED,
    REGISTRATION_WITH_BACKEND_FAILED,
    SYNCHRONIZE_WITH_BACKEND_FAILED,
    LC_MESSAGE_SEND_FAILED,
    LC_MESSAGE_TO_BACKEND_FAILED,
    SET_NEON_FILE_ACTIVE_FAILED,
    SET_RF_INTERFACE_ACTIVE_FAILED
}
