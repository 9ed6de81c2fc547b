/*
 * Status codes for interface and connection outcomes, using the same code-to-constant scheme as
 * SdkResult but its own numbering.
 */
package com.telmerex.mobile.sdk.status;

public enum InterfaceStatus {

    OK(0x000),
    GENERAL_ERROR(0x001),
    ACTIVATE_INTERFACE_ERROR(0x00A),
    DEACTIVATE_INTERFACE_ERROR(0x00B),
    INTERFACE_OVERLOAD(0x00C),
    CONNECTION_FAILED_TIMEOUT(0x014),
    CONNECTION_FAILED_ABORTED_BY_APP(0x015),
    FILE_NOT_FOUND(0x01E),
    LC_MESSAGE_QUEUE_FULL(0x028),
    LC_SERVICE0_QUEUE_FULL(0x032);


    private int code;

    private InterfaceStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Unlisted codes, including 0x001, return GENERAL_ERROR, so the result is never null. Numbers
     * overlap with SdkResult but mean other constants: 0x014 is CONNECTION_FAILED_TIMEOUT here but
     * WRONG_FILE_STATE there, so a code passed to the wrong enum's fromCode gives a wrong status.
     */
    public static InterfaceStatus fromCode(int code) {
        switch (code) {
        case 0x000:
            return InterfaceStatus.OK;
        case 0x01E:
            return InterfaceStatus.FILE_NOT_FOUND;
        case 0x00A:
            return InterfaceStatus.ACTIVATE_INTERFACE_ERROR;
        case 0x00B:
            return InterfaceStatus.DEACTIVATE_INTERFACE_ERROR;
        case 0x00C:
            return InterfaceStatus.INTERFACE_OVERLOAD;
        case 0x014:
            return InterfaceStatus.CONNECTION_FAILED_TIMEOUT;
        case 0x015:
            return InterfaceStatus.CONNECTION_FAILED_ABORTED_BY_APP;
        case 0x028:
            return InterfaceStatus.LC_MESSAGE_QUEUE_FULL;
        case 0x032:
            return InterfaceStatus.LC_SERVICE0_QUEUE_FULL;

        default:
            return InterfaceStatus.GENERAL_ERROR;
        }
    }
}
