package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure converting a value to or from bytes.
 */
public class SerializationException extends BaseSdkException {

    /**
     * The error description goes to BaseSdkException as given.
     */
    public SerializationException(ErrorInfo error) {
        super(error);
    }
}
