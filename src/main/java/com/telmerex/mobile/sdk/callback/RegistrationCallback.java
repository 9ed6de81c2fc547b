package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.common.RepositoryException;

/**
 * Answers of the backend to a registration and to a device information update.
 */
public interface RegistrationCallback {

    void onRegistrationInitiated(ErrorInfo error, String mobileAppInstanceId);

    void onRegistrationFailed(ErrorInfo error);

    /**
     * May throw when the SDK core fails while handling the new device id.
     */
    void onDeviceRegistered(ErrorInfo error, String deviceId) throws RepositoryException;

    void onRegistrationError(ErrorInfo error);

    void onDeviceInfoUpdated(ErrorInfo error);
}
