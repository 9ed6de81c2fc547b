package com.telmerex.mobile.sdk.lcmessage;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure of the LC message queue.
 */
public class LcMessageException extends BaseSdkException {

    /**
     * The error description goes to BaseSdkException as given.
     */
    public LcMessageException(ErrorInfo error) {
        super(error);
    }
}
