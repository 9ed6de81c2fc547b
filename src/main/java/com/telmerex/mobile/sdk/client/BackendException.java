package com.telmerex.mobile.sdk.client;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure of the backend client (backend.BackendClient) reported to its caller.
 */
public class BackendException extends BaseSdkException {

    /**
     * The error's type names the layer that reported it, such as BACKEND_HTTP_ERROR.
     */
    public BackendException(ErrorInfo error) {
        super(error);
    }
}
