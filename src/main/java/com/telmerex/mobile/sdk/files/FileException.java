/*
 * Exception the file manager throws, passing its ErrorInfo unchanged to BaseSdkException.
 */
package com.telmerex.mobile.sdk.files;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure of the file manager.
 */
public class FileException extends BaseSdkException {

    public FileException(ErrorInfo error) {
        super(error);
    }
}
