/*
 * Builds the JSON replies of LC service requests, each holding the operation name and a status
 * object of numeric code, description and optional info. buildSuccess may throw ApiException2,
 * while buildError catches its own failures and returns a reply, which lets RequestHandler use it
 * from its catch block.
 */
package com.telmerex.mobile.sdk.connection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON responses for LC service requests
 */
public abstract class JsonResponse {

    /**
     * Info is added only when it is non-null and non-empty, so callers pass "" to omit it; a
     * JSONException is rethrown as ApiException2 with GENERAL_ERROR.
     */
    private static JSONObject buildStatus( ApiResultCode resultCode, String resultDesc, String additionalInformation) throws  ApiException2 {
        JSONObject status = new JSONObject();
        // Build status object
        try {
            status.put("code", resultCode.getCode()); //  Number
            status.put("description", resultDesc);

            if ((additionalInformation != null) && (additionalInformation.length() > 0))
                status.put("info", additionalInformation);
        } catch (JSONException jse) {
            throw new ApiException2(ApiResultCode.GENERAL_ERROR, jse.getLocalizedMessage());
        }

        return status;
    }

    /**
     * Generates JSON response for successful requests
     */
    public static JSONObject buildSuccess(String operation) throws ApiException2 {
        JSONObject response = new JSONObject();

        // For example, buildSuccess("LC_WRITE") yields operation "LC_WRITE" and a status with
        // SUCCESS's code, an empty description and no info key.
        JSONObject status = buildStatus(ApiResultCode.SUCCESS, "", "");
        try {
            response.put("operation", operation)
                    .put("status", status);
        } catch (JSONException jse) {
            throw new ApiException2(ApiResultCode.GENERAL_ERROR, jse.getLocalizedMessage());
        }
        return response;
    }

    public static JSONObject buildError(String operation, Exception e) {
        JSONObject response = new JSONObject();
        ApiResultCode errorCode;
        String errorDesc;
        String errorInfo = "";

        // An ApiException2 supplies its own code, text and detail; any other exception is reported
        // as GENERAL_ERROR with its localized message as info.
        if (e instanceof ApiException2) {
            ApiException2 localException = (ApiException2) e;
            errorCode = localException.getErrorCode();
            errorDesc = localException.getErrorDescription();
            errorInfo = localException.getDetail();
        } else {
            errorCode = ApiResultCode.GENERAL_ERROR;
            errorDesc = ApiException2.describeError(errorCode);
            errorInfo = e.getLocalizedMessage();
        }

        String check = "";
        // Description and info are cut to their first 4000 characters, so a 5000-character detail
        // keeps 4000; a null info stays null and buildStatus then leaves the info key out.
        try {
            // Limit description and info to 4000 characters
            if (errorDesc.length() > 4000)
                check = String.copyValueOf(errorDesc.toCharArray(), 0, 4000);
            else
                check = String.copyValueOf(errorDesc.toCharArray(), 0, errorDesc.length());

            if (errorInfo != null) {
                if (errorInfo.length() > 4000)
                    errorInfo = String.copyValueOf(errorInfo.toCharArray(), 0, 4000);
                else
                    errorInfo = String.copyValueOf(errorInfo.toCharArray(), 0, errorInfo.length());
            }

            // Build status object
            JSONObject status = buildStatus(errorCode, check, errorInfo);
            response.put("operation", operation)
                    .put("status", status);
        } catch (Exception e1) {
        }

        // A failure inside the try is dropped, so the object returned holds whatever was put
        // before it, possibly nothing.
        return response;
    }
}
