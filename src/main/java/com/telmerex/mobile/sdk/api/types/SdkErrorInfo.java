/*
 * Describes an error handed to the app as a category plus an error type, with ErrorType mapping
 * each numeric code to a named constant and back.
 */
package com.telmerex.mobile.sdk.api.types;

/**
 * Error handed to the app: its category and code.
 */
public interface SdkErrorInfo {

    ErrorType getErrorType();

    ErrorCategory getCategory();

    int getErrorCode();

    enum ErrorCategory {
        OK, SDK_ERROR, BACKEND_ERROR, HTTP_ERROR
    }

    enum ErrorType {
        OK(0x00),
        GENERAL_ERROR(0x01),
        WRONG_PARAMETER(0x02),
        NOT_STARTED(0x03),
        NEON_FILE_IN_WRONG_STATE(0x14),
        NEON_FILE_NOT_FOUND(0x15),
        READER_FOUND_REPORT_INVALID(0x18),
        SDK_NOT_REGISTERED(0x1E),
        RF_INTERFACE_NOT_REGISTERED(0x1F),
        RF_INTERFACE_NOT_ACTIVE(0x20),
        RF_INTERFACE_NOT_HW_ENABLED(0x21),
        LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(0x28),
        DEVICE_STORAGE_FULL(0x46),
        BACKEND_CONFIGURATION_ERROR(0x50),
        BACKEND_COMMUNICATION_ERROR(0x51),
        RF_INTERFACE_OVERLOAD(0x5A),
        CONNECTION_FAILED_TIMEOUT(0x64),
        CONNECTION_FAILED_ABORTED_BY_APP(0x65),
        LC_MESSAGE_QUEUE_FULL(0x6E),
        PASSWORD_QUEUE_FULL(0x6F);

        /**
         * Every constant has a different code, so fromCode finds at most one match.
         */
        private final int code;

        ErrorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * An unknown code maps to GENERAL_ERROR.
         */
        public static ErrorType fromCode(int code) {
            // Scans the constants in declaration order. fromCode(0x15) returns
            // NEON_FILE_NOT_FOUND, while fromCode(0x16), which no constant has, falls through to
            // GENERAL_ERROR, the same result as fromCode(0x01).
            for (ErrorType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return GENERAL_ERROR;
        }
    }
}
