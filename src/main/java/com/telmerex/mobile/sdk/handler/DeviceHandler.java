/*
 * Implements RegistrationCallback by forwarding each backend answer, together with its ErrorInfo,
 * straight to one SdkController method. It keeps no state of its own. Only onDeviceRegistered can
 * fail here: its SdkRequestException is rethrown as a RepositoryException with the same ErrorInfo.
 */
package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.callback.RegistrationCallback;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.common.RepositoryException;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;

/**
 * Hands the backend's answers to a registration and to a device information update to the core.
 */
public class DeviceHandler implements RegistrationCallback {

    private final SdkController controller;

    public DeviceHandler(SdkController controller) {
        this.controller = controller;
    }

    @Override
    public void onRegistrationInitiated(ErrorInfo error, String mobileAppInstanceId) {
        // Both values are passed on unchecked, and the controller decides what the error means.
        controller.setToken(error, mobileAppInstanceId);
    }

    @Override
    public void onRegistrationFailed(ErrorInfo error) {
        controller.removeSessionHandler(error);
    }

    @Override
    public void onDeviceRegistered(ErrorInfo error, String deviceId) throws RepositoryException {
        try {
            // The controller receives the registered device id together with the backend's
            // ErrorInfo.
            controller.updateToken(error, deviceId);
        } catch (SdkRequestException e) {
            throw new RepositoryException(e.getError());
        }
    }

    @Override
    public void onRegistrationError(ErrorInfo error) {
        controller.notifySession(error);
    }

    @Override
    public void onDeviceInfoUpdated(ErrorInfo error) {
        controller.handleSession(error);
    }
}
