/*
 * Maps the SDK's numeric result codes to named constants and back: getCode gives a constant's
 * number, and fromCode turns a number into a constant.
 */
package com.telmerex.mobile.sdk.core;

public enum SdkResult {
    OK(0x00),
    GENERAL_ERROR(0x01),
    WRONG_PARAMETER(0x02),
    NOT_STARTED(0x03),
    WRONG_FILE_STATE(0x14),
    FILE_NOT_FOUND(0x15),
    FILE_INVALID(0x16),
    FILE_CONVERSION_ERROR(0x17),
    READER_FOUND_REPORT_INVALID(0x18),
    SDK_NOT_REGISTERED(0x1E),
    INTERFACE_NOT_REGISTERED(0x1F),
    INTERFACE_NOT_ACTIVE(0x20),
    INTERFACE_NOT_HW_ENABLED(0x21),
    LC_MESSAGE_TO_BACKEND_QUEUE_FULL(0x28),
    INVALID_STORAGE_DATA(0x3C),
    DEVICE_STORAGE_FULL(0x46);

    private int code;

    /**
     * ctor for SdkResult enum types.
     * @param code result value.
     */
    private SdkResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Looks the number up through explicit cases rather than by scanning values(), so a new
     * constant also needs its own case here. For example, fromCode(0x15) returns FILE_NOT_FOUND.
     */
    public static SdkResult fromCode(int code) {
        switch (code) {
        case 0x00:
            return SdkResult.OK;
        case 0x02:
            return SdkResult.WRONG_PARAMETER;
        case 0x03:
            return SdkResult.NOT_STARTED;
        case 0x14:
            return SdkResult.WRONG_FILE_STATE;
        case 0x15:
            return SdkResult.FILE_NOT_FOUND;
        case 0x16:
            return SdkResult.FILE_INVALID;
        case 0x17:
            return SdkResult.FILE_CONVERSION_ERROR;
        case 0x18:
            return SdkResult.READER_FOUND_REPORT_INVALID;
        case 0x1E:
            return SdkResult.SDK_NOT_REGISTERED;
        case 0x1F:
            return SdkResult.INTERFACE_NOT_REGISTERED;
        case 0x20:
            return SdkResult.INTERFACE_NOT_ACTIVE;
        case 0x21:
            return SdkResult.INTERFACE_NOT_HW_ENABLED;
        case 0x28:
            return SdkResult.LC_MESSAGE_TO_BACKEND_QUEUE_FULL;
        case 0x3C:
            return SdkResult.INVALID_STORAGE_DATA;
        case 0x46:
            return SdkResult.DEVICE_STORAGE_FULL;
        // Any unlisted code, including 0x01 itself and values such as 0x04, falls back to
        // GENERAL_ERROR. So fromCode never returns null, and fromCode(c.getCode()) gives back c
        // for every constant c.
        default:
            return SdkResult.GENERAL_ERROR;
        }
    }
}
