package com.telmerex.mobile.sdk.common;

/**
 * A layer's error code with its description.
 */
public class ErrorDetail {

    private final int code;
    private final String description;

    public ErrorDetail(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static String serialize(ErrorDetail detail) {
        return detail == null ? "null" : "code " + detail.code + ": " + detail.description;
    }
}
