package com.telmerex.mobile.sdk.operation;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.connection.ApiException2;
import com.telmerex.mobile.sdk.connection.ApiResultCode;
import com.telmerex.mobile.sdk.connection.ConnectionContext;
import com.telmerex.mobile.sdk.connection.InterfaceRegistry;
import com.telmerex.mobile.sdk.connection.JsonResponse;
import com.telmerex.mobile.sdk.status.ReaderConnection;
import com.telmerex.mobile.sdk.storage.FileStorage;
import com.telmerex.mobile.sdk.storage.FolderException;

import org.json.JSONObject;

/**
 * LC_WRITE: new content ("data") for a file the plugin holds; FILE_NOT_FOUND for one it does not.
 * The operations that change files run under the registry's file access lock.
 */
public final class WriteOperation {

    private WriteOperation() {
    }

    /**
     * Unlike LC_DEPLOY_2 it refuses a file not held, and it leaves the registry as it is, since
     * the file stays present.
     */
    public static JSONObject execute(JSONObject input, FileStorage device, InterfaceRegistry registry, ConnectionContext context)
            throws ApiException2, FolderException {
        // Both inputs are parsed before locking, so INVALID_PARAMETER needs no release.
        ApduBuffer fileId = ReadOperation.fileId(input);
        byte[] data = ReadOperation.data(input);
        lock(registry);
        try {
            // Checked under the lock, so no delete under the lock can remove the file between
            // check and update.
            ReadOperation.heldFile(device, fileId);
            device.updateEntry(fileId, fileId, data);
        } finally {
            registry.releaseAccess();
        }
        return JsonResponse.buildSuccess("LC_WRITE");
    }

    /**
     * A refused acquire fails the request with FILE_LOCKED_FOR_WRITING; callers enter their
     * finally release only after this succeeds.
     */
    static void lock(InterfaceRegistry registry) throws ApiException2 {
        if (!registry.acquireAccess()) {
            throw new ApiException2(ApiResultCode.FILE_LOCKED_FOR_WRITING, "Files are locked");
        }
    }

    /**
     * Tells the registry whether the plugin holds the file, keeping whether it is connected.
     */
    static void register(InterfaceRegistry registry, ApduBuffer fileId, boolean present) {
        ReaderConnection known = registry.getConnection(fileId);
        // A file never registered counts as not connected.
        registry.addConnection(fileId, false, present, known != null && known.isConnected());
    }
}
