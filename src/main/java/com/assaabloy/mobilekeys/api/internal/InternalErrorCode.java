package com.assaabloy.mobilekeys.api.internal;

/**
 * Why an SDK operation failed, as the SDK's internals report it.
 */
public enum InternalErrorCode {
    API_SESSION_CLOSED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    DATA_STORAGE_DECRYPTION_FAILED,
    ENDPOINT_ERROR,
    INTERNAL_ERROR,
    SDK_BUSY,
    SECURE_ELEMENT_ERROR,
    SERVER_COMMUNICATION_FAILED;

    /**
     * The code for a failed HTTP status of the endpoint server: 4xx means the server refused the
     * endpoint's request, 5xx that the server failed; anything else is an internal error.
     */
    public static InternalErrorCode fromStatusCode(int statusCode) {
        // The ranges are 400 to 499 and 500 to 599. Values such as 200 or 302 fall through to
        // INTERNAL_ERROR.
        if (statusCode >= 400 && statusCode < 500) {
            return ENDPOINT_ERROR;
        }
        if (statusCode >= 500 && statusCode < 600) {
            return SERVER_COMMUNICATION_FAILED;
        }
        return INTERNAL_ERROR;
    }
}
