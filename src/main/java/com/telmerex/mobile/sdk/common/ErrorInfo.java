package com.telmerex.mobile.sdk.common;

/**
 * The SDK's internal error: a type telling which layer reported it and a detail with that layer's
 * code and a description.
 */
public class ErrorInfo {

    public enum ApiErrorType {
        OK,
        GENERAL_ERROR,
        CORE_ERROR,
        BACKEND_ERROR,
        BACKEND_REMOTE_ERROR,
        BACKEND_HTTP_ERROR,
        PLUGIN_ERROR
    }

    private final ApiErrorType type;
    private final ErrorDetail detail;

    /**
     * The success value, with type OK and detail code 0.
     */
    public ErrorInfo() {
        this(ApiErrorType.OK, new ErrorDetail(0, "OK"));
    }

    public ErrorInfo(ApiErrorType type, ErrorDetail detail) {
        this.type = type;
        this.detail = detail;
    }

    public ApiErrorType getType() {
        return type;
    }

    public ErrorDetail getDetail() {
        return detail;
    }

    /**
     * Only the type counts here, and the detail code is not looked at.
     */
    public boolean isSuccess() {
        return type == ApiErrorType.OK;
    }

    @Override
    public String toString() {
        // For example "CORE_ERROR code 4: bad".
        return type + " " + ErrorDetail.serialize(detail);
    }
}
