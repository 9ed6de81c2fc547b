/*
 * Exception a record store throws, passing its ErrorInfo unchanged to BaseSdkException.
 */
package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure of a record store.
 */
public class StorageException extends BaseSdkException {

    public StorageException(ErrorInfo error) {
        super(error);
    }
}
