package com.telmerex.mobile.sdk.common;

import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure of the SDK core behind one of the backend client's handlers.
 */
public class RepositoryException extends BaseSdkException {

    public RepositoryException(ErrorInfo error) {
        super(error);
    }
}
