package com.telmerex.mobile.sdk.connection;

/**
 * Result codes of the LC service requests, as numbers in the JSON responses.
 */
public enum ApiResultCode {
    /**
     * Keep each number as it is, because responses carry the number and not the constant's name or
     * ordinal.
     */
    SUCCESS(0),
    GENERAL_ERROR(1),
    WRONG_API_VERSION(2),
    UNKNOWN_OPERATION(3),
    INVALID_PARAMETER(4),
    FILE_NOT_FOUND(5),
    FILE_LOCKED_FOR_WRITING(6),
    INVALID_MAIN_OR_SUBFILE_USAGE(7),
    FILE_SAVE_ERROR(8),
    FILE_WRONG_PRECONDITION(9);

    private final int code;

    ApiResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
