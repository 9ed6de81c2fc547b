/*
 * An SDK exception that carries the ErrorInfo of a failed RF interface switch.
 */
package com.telmerex.mobile.sdk.transport;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure while switching an RF interface.
 */
public class InterfaceException extends BaseSdkException {

    public InterfaceException(ErrorInfo error) {
        super(error);
    }
}
