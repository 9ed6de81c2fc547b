package com.telmerex.mobile.sdk.error;

/**
 * The backend layer's error codes (the detail code of a BACKEND_ERROR).
 */
public enum ErrorCode {
    /**
     * Codes run 0x00 to 0x08 without gaps; fromCode matches them exactly.
     */
    OK(0x00),
    GENERAL_ERROR(0x01),
    UNKNOWN_OPERATION(0x02),
    INVALID_BACKEND_PARAMETERS(0x03),
    INVALID_RESPONSE(0x04),
    HTTP_TIMEOUT(0x05),
    HTTP_NETWORK_PROBLEM(0x06),
    HTTP_SSL_PROBLEM(0x07),
    HTTP_SSL_PINNING(0x08);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code maps to GENERAL_ERROR.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        // Any other code, e.g. 0x09 or -1, becomes GENERAL_ERROR, so the original number is lost.
        return GENERAL_ERROR;
    }
}
