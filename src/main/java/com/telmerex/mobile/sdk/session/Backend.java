package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.data.PushProvider;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.notification.Notification2;
import com.telmerex.mobile.sdk.types.DeviceInfoRecord;

import java.security.cert.Certificate;

/**
 * The backend as the SDK core uses it: configuration, registration, synchronisation and device
 * information. Answers come back through the controller.
 */
public interface Backend {

    /**
     * The calls below return nothing; their answers arrive through this controller.
     */
    void setController(SdkController controller);

    void setSdkVersion(String sdkVersion) throws BackendException;

    String getBaseUrl();

    void setBaseUrl(String baseUrl) throws BackendException;

    void setApiKey(String apiKey) throws BackendException;

    void setAppId(String appId) throws BackendException;

    /**
     * Sets whether the backend's certificate is checked, and the certificates that go with the
     * check.
     */
    void setCertificateValidation(boolean check, Certificate[] certificates) throws BackendException;

    /**
     * Starts a registration: the backend sends the user a PIN the given way.
     */
    void register(long mobileAppId, String pushToken, PushProvider pushProvider, String publicRegistrationId,
                  CardInfo interfaces, Notification2 notification) throws BackendException;

    /**
     * Finishes the registration with the PIN the user got.
     */
    void setUserId(String pin) throws BackendException;

    /**
     * Starts a synchronisation; with reporting, the phone's files are reported in full.
     */
    void setReporting(boolean reporting) throws BackendException;

    /**
     * Device information goes to the backend; failures come back as BackendException.
     */
    void sendDeviceInfo(DeviceInfoRecord deviceInfo) throws BackendException;
}
