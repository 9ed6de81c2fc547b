/*
 * Exception the device info manager throws, wrapping an ErrorInfo such as the one from a failed
 * core request.
 */
package com.telmerex.mobile.sdk.deviceinfo;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure of the device info manager.
 */
public class DeviceInfoException extends BaseSdkException {

    public DeviceInfoException(ErrorInfo error) {
        super(error);
    }
}
