package com.telmerex.mobile.sdk.data;

import com.telmerex.mobile.sdk.common.EncodingException;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Neon file as the backend sends it (see credential.Credential for its fields).
 */
public class FileRecord {

    private final JSONObject json;

    private FileRecord(JSONObject json) {
        this.json = json;
    }

    /**
     * A record needs a state; hex fields must decode.
     */
    public static FileRecord fromJson(JSONObject json) throws EncodingException, JSONException {
        // Called only for its check: getString throws JSONException when state is absent.
        json.getString("state");
        for (String hexField : new String[]{"fileId", "fileNameKey"}) {
            // A missing hex field counts as empty and passes.
            String hex = json.optString(hexField, "");
            // Odd length or a non-hex digit fails, e.g. "ABC" or "0G".
            if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
                throw new EncodingException(new ErrorInfo(ErrorInfo.ApiErrorType.GENERAL_ERROR, new ErrorDetail(1, "Invalid " + hexField)));
            }
        }
        // Stores a copy, so later edits to the caller's object do not reach the record.
        return new FileRecord(new JSONObject(json.toString()));
    }

    public JSONObject getJson() {
        return json;
    }
}
