package com.telmerex.mobile.sdk.operation;

import com.telmerex.mobile.sdk.alias.CodecUtil;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.common.EncodingException;
import com.telmerex.mobile.sdk.connection.ApiException2;
import com.telmerex.mobile.sdk.connection.ApiResultCode;
import com.telmerex.mobile.sdk.connection.ConnectionContext;
import com.telmerex.mobile.sdk.connection.InterfaceRegistry;
import com.telmerex.mobile.sdk.connection.JsonResponse;
import com.telmerex.mobile.sdk.storage.CardEntry;
import com.telmerex.mobile.sdk.storage.FileAccessException;
import com.telmerex.mobile.sdk.storage.FileStorage;
import com.telmerex.mobile.sdk.storage.FolderException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LC_READ_2: the content of a file the plugin holds, as Base64 "data". An LC service request names
 * its file by "fileId", the file's id as the plugin keeps ids (Base64 of the type's eight bytes
 * and the value); content goes both ways as Base64 "data".
 */
public final class ReadOperation {

    private ReadOperation() {
    }

    /**
     * Reads take no lock; registry.checkFileAccess runs first instead.
     */
    public static JSONObject execute(JSONObject input, FileStorage device, InterfaceRegistry registry, ConnectionContext context)
            throws ApiException2, FileAccessException, FolderException, JSONException, EncodingException {
        // Parsed first, so a bad fileId gives INVALID_PARAMETER whatever the registry's state.
        ApduBuffer fileId = fileId(input);
        registry.checkFileAccess();
        return JsonResponse.buildSuccess("LC_READ_2").put("data", CodecUtil.encode(heldFile(device, fileId).getData()));
    }

    /**
     * A missing or undecodable "fileId" becomes INVALID_PARAMETER; the cause is dropped.
     */
    static ApduBuffer fileId(JSONObject input) throws ApiException2 {
        try {
            return ApduBuffer.fromString(input.getString("fileId"));
        } catch (JSONException | EncodingException e) {
            throw new ApiException2(ApiResultCode.INVALID_PARAMETER, "Invalid fileId");
        }
    }

    /**
     * A missing or undecodable "data" becomes INVALID_PARAMETER; the cause is dropped.
     */
    static byte[] data(JSONObject input) throws ApiException2 {
        try {
            return CodecUtil.stringToBytes(input.getString("data"));
        } catch (JSONException | EncodingException e) {
            throw new ApiException2(ApiResultCode.INVALID_PARAMETER, "Invalid data");
        }
    }

    /**
     * FILE_NOT_FOUND when the plugin does not hold the file.
     */
    static CardEntry heldFile(FileStorage device, ApduBuffer fileId) throws ApiException2, FolderException {
        // Null means the plugin does not hold the file.
        CardEntry file = device.getEntry(fileId);
        if (file == null) {
            throw new ApiException2(ApiResultCode.FILE_NOT_FOUND, "The plugin holds no such file");
        }
        return file;
    }
}
