package com.telmerex.mobile.sdk.operation;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.connection.ApiException2;
import com.telmerex.mobile.sdk.connection.ConnectionContext;
import com.telmerex.mobile.sdk.connection.InterfaceRegistry;
import com.telmerex.mobile.sdk.connection.JsonResponse;
import com.telmerex.mobile.sdk.storage.FileStorage;
import com.telmerex.mobile.sdk.storage.FolderException;

import org.json.JSONObject;

/**
 * LC_DEPLOY_2: puts a file ("fileId", "data") into the plugin as a main file, replacing the one it
 * held under that id; the plugin then reports the file present.
 */
public final class DeployOperation {

    private DeployOperation() {
    }

    public static JSONObject execute(JSONObject input, FileStorage device, InterfaceRegistry registry, ConnectionContext context)
            throws ApiException2, FolderException {
        // Both inputs are parsed before the lock is taken, so a bad request never leaves files
        // locked.
        ApduBuffer fileId = ReadOperation.fileId(input);
        byte[] data = ReadOperation.data(input);
        WriteOperation.lock(registry);
        try {
            // Unlike LC_WRITE there is no heldFile check, so a file not yet held is not refused
            // here.
            device.updateEntry(fileId, fileId, data);
            WriteOperation.register(registry, fileId, true);
        } finally {
            registry.releaseAccess();
        }
        return JsonResponse.buildSuccess("LC_DEPLOY_2");
    }
}
