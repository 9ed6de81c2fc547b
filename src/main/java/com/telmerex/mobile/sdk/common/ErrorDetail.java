/*
 * Pairs a layer's error code with a description, built directly or from a backend JSON status.
 * serialize turns it into the text that ErrorInfo's toString prints.
 */
package com.telmerex.mobile.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * A status as the backend sends it: {"code": ..., "description": ...}.
     */
    public ErrorDetail(JSONObject status) throws JSONException {
        // getInt throws JSONException when "code" is missing or not numeric, while optString gives
        // an empty string for a missing description.
        this(status.getInt("code"), status.optString("description"));
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static String serialize(ErrorDetail detail) {
        // For example, code 5 with "Not found" gives "code 5: Not found".
        return detail == null ? "null" : "code " + detail.code + ": " + detail.description;
    }
}
