package com.telmerex.mobile.sdk.common;

import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure encoding or decoding a value of a message.
 */
public class EncodingException extends BaseSdkException {

    public EncodingException(ErrorInfo error) {
        super(error);
    }
}
