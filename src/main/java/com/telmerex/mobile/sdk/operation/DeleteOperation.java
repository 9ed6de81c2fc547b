/*
 * Handles a delete request. It parses the file id before taking the registry's write lock, then
 * confirms the plugin holds the file, removes it and persists the database. It then marks the file
 * absent in the registry and releases the lock whether or not these steps succeed.
 */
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
 * LC_DELETE_2: removes a file ("fileId") the plugin holds; FILE_NOT_FOUND for one it does not. The
 * plugin then reports the file absent.
 */
public final class DeleteOperation {

    private DeleteOperation() {
    }

    public static JSONObject execute(JSONObject input, FileStorage device, InterfaceRegistry registry, ConnectionContext context)
            throws ApiException2, FolderException {
        ApduBuffer fileId = ReadOperation.fileId(input);
        // This sits outside the try: when the lock is refused, FILE_LOCKED_FOR_WRITING is thrown
        // and releaseAccess is not called for a lock never taken.
        WriteOperation.lock(registry);
        try {
            // Throws FILE_NOT_FOUND before anything changes, so a missing file leaves storage and
            // registry as they were.
            ReadOperation.heldFile(device, fileId);
            device.deleteEntry(fileId);
            device.syncDatabase();
            WriteOperation.register(registry, fileId, false);
        } finally {
            registry.releaseAccess();
        }
        return JsonResponse.buildSuccess("LC_DELETE_2");
    }
}
