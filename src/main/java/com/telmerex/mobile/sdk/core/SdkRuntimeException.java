/*
 * Extends CodedException directly instead of going through BaseSdkException, so a catch for
 * BaseSdkException or SdkRequestException does not catch it.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.CodedException;
import com.telmerex.mobile.sdk.common.ErrorInfo;

public class SdkRuntimeException extends CodedException {


        public SdkRuntimeException(ErrorInfo error) {
            super(error);
        }

        public SdkRuntimeException(ErrorInfo error, Throwable throwable) {
            super(error, throwable);
        }

        @Override
        public ErrorInfo getError() {
            return super.getError();
        }
}
