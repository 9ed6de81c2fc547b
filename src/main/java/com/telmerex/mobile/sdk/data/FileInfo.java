package com.telmerex.mobile.sdk.data;

import com.telmerex.mobile.sdk.common.EncodingException;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the phone reports to the backend about one of its Neon files: its name or default name,
 * state and revision.
 */
public class FileInfo {

    private final String json;

    public FileInfo(JSONObject json) {
        // Kept as text so later edits to the caller's object do not show; a null object throws
        // here.
        this.json = json.toString();
    }

    public static JSONObject toJson(FileInfo info) throws EncodingException {
        try {
            return new JSONObject(info.json);
        } catch (JSONException e) {
            // Any parse failure becomes an EncodingException with detail code 1.
            throw new EncodingException(new ErrorInfo(ErrorInfo.ApiErrorType.GENERAL_ERROR, new ErrorDetail(1, e.getMessage())));
        }
    }
}
