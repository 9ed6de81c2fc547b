package com.telmerex.mobile.sdk.backendimpl;

import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.data.PushProvider;
import com.telmerex.mobile.sdk.error.ErrorCode;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.notification.Notification2;
import com.telmerex.mobile.sdk.session.Backend;
import com.telmerex.mobile.sdk.session.BackendException;
import com.telmerex.mobile.sdk.types.DeviceInfoRecord;

import java.security.cert.Certificate;

/**
 * The SDK's backend until session2.BackendImpl (the HTTP client) is in the build: it keeps its
 * configuration, and every request fails as with a backend that cannot be reached.
 */
public class SessionBackend implements Backend {

    private String baseUrl;

    @Override
    public void setController(SdkController controller) {
    }

    @Override
    public void setSdkVersion(String sdkVersion) {
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void setApiKey(String apiKey) {
    }

    @Override
    public void setAppId(String appId) {
    }

    @Override
    public void setCertificateValidation(boolean check, Certificate[] certificates) {
    }

    @Override
    public void register(long mobileAppId, String pushToken, PushProvider pushProvider, String publicRegistrationId,
                         CardInfo interfaces, Notification2 notification) throws BackendException {
        throw unreachable();
    }

    @Override
    public void setUserId(String pin) throws BackendException {
        throw unreachable();
    }

    @Override
    public void setReporting(boolean reporting) throws BackendException {
        throw unreachable();
    }

    @Override
    public void sendDeviceInfo(DeviceInfoRecord deviceInfo) throws BackendException {
        throw unreachable();
    }

    private BackendException unreachable() {
        return new BackendException(new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR,
                new ErrorDetail(ErrorCode.HTTP_NETWORK_PROBLEM.getCode(), "No backend client in this build")));
    }
}
