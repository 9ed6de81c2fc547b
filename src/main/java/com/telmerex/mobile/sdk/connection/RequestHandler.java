/*
 * Validates an incoming LC service JSON request and dispatches it to the read, write, deploy or
 * delete operation, returning that operation's JSON reply. The LC connection context from the
 * registry is marked response-pending while a request runs and is cleared on both the normal and
 * the exception path. Exceptions from validation or from the operations come back as error replies
 * built by JsonResponse.buildError.
 */
package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.operation.DeleteOperation;
import com.telmerex.mobile.sdk.operation.DeployOperation;
import com.telmerex.mobile.sdk.operation.ReadOperation;
import com.telmerex.mobile.sdk.operation.WriteOperation;
import com.telmerex.mobile.sdk.storage.FileStorage;
import com.telmerex.mobile.sdk.status.InterfaceType;

import org.json.JSONObject;

public class RequestHandler {

    // The device and registry object to work on
    private FileStorage device;
    private InterfaceRegistry contextRegistry;

    public RequestHandler(FileStorage device, InterfaceRegistry contextRegistry) {
        this.device = device;
        this.contextRegistry = contextRegistry;
    }

    /**
     * Handle the incoming request.
     *
     * @param input Request object
     * @return JSONObject output
     */
    public JSONObject handleRequest(JSONObject input) {
        JSONObject response;
        String operation = "Unknown Operation";
        // Only the LC-type context is used; without one the request fails with GENERAL_ERROR
        // before the operation name is read, so the reply names "Unknown Operation".
        ConnectionContext context = contextRegistry.getInterface(InterfaceType.LC);

        try {
            if (context != null) {
                context.setResponsePending(true);
            } else {
                throw new ApiException2(ApiResultCode.GENERAL_ERROR, "No context found");
            }

            // Read Operation Get the API version
            operation = input.optString("operation", "EMPTY");
            String caller = input.optString("caller");
            // Long.MAX_VALUE marks a missing apiVersion; both a missing version and any value
            // other than 3 raise WRONG_API_VERSION, with the registry's getTxData as detail.
            long apiVersion = input.optLong("apiVersion", Long.MAX_VALUE);

            // Check if we got already a version
            if (apiVersion == Long.MAX_VALUE)
                throw new ApiException2(ApiResultCode.WRONG_API_VERSION, contextRegistry.getTxData());

            // Check API Version
            if (apiVersion != 3L)
                throw new ApiException2(ApiResultCode.WRONG_API_VERSION, contextRegistry.getTxData());

            // Validate caller
            if (caller == null || !caller.equals(CallerType.LC.name())) {
                // A missing caller reads as "" and so fails this check like any name other than
                // CallerType.LC's.
                throw new ApiException2(ApiResultCode.INVALID_PARAMETER, "Invalid Caller");
            }

            // Read the operation
            if (operation == null || operation.equals("EMPTY")) {
                // The reply then names LC_UNKNOWN instead of the EMPTY marker; a request lacking
                // both apiVersion and operation fails earlier and still reports EMPTY.
                operation = "LC_UNKNOWN";
                throw new ApiException2(ApiResultCode.INVALID_PARAMETER, "Invalid Operation");
            }

            switch (operation) {
                case "LC_READ_2":
                    response = ReadOperation.execute(input, device, contextRegistry, context);
                    break;
                case "LC_WRITE":
                    response = WriteOperation.execute(input, device, contextRegistry, context);
                    break;
                case "LC_DEPLOY_2":
                    response = DeployOperation.execute(input, device, contextRegistry, context);
                    break;
                case "LC_DELETE_2":
                    response = DeleteOperation.execute(input, device, contextRegistry, context);
                    break;
                default:
                    // An unrecognised name gets an UNKNOWN_OPERATION error reply without throwing,
                    // so the pending flag is still cleared on the normal path below.
                    response = JsonResponse.buildError(operation, new ApiException2(ApiResultCode.UNKNOWN_OPERATION, operation));
            }

            context.setResponsePending(false);
        } catch (Exception e) {
            if (context != null) {
                context.setResponsePending(false);
            }
            response = JsonResponse.buildError(operation, e);
        }

        return response;
    }
}
