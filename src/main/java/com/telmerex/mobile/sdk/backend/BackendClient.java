/*
 * Wraps the SDK's backend HTTP calls for registration, device-info updates and state sync. The
 * constructor starts a dedicated HandlerThread whose Handler is later given to ApiClient. The
 * setters must be called before initialize, because initialize passes the current handler and
 * callback references into a new SyncController; later setter calls never reach it. Each public
 * call first validates its inputs with checkBackendClient and the require helpers. It then posts a
 * JSON body, and reports the outcome through RegistrationCallback or MessageSender instead of
 * throwing, except initialize and updateDeviceState.
 */
package com.telmerex.mobile.sdk.backend;

import android.os.Handler;
import android.os.HandlerThread;

import com.telmerex.mobile.sdk.backend.ApiClient;
import com.telmerex.mobile.sdk.backend.ResponseUtils;
import com.telmerex.mobile.sdk.backend.Result;
import com.telmerex.mobile.sdk.callback.MessageSender;
import com.telmerex.mobile.sdk.repository.ReaderCallback;
import com.telmerex.mobile.sdk.callback.RegistrationCallback;
import com.telmerex.mobile.sdk.exception.ApiException2;
import com.telmerex.mobile.sdk.listener.EventListener;
import com.telmerex.mobile.sdk.common.ApiFailure;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.common.RepositoryException;
import com.telmerex.mobile.sdk.client.BackendException;
import com.telmerex.mobile.sdk.repository.FileStore;
import com.telmerex.mobile.sdk.repository.SeProcessor;
import com.telmerex.mobile.sdk.repository.SeSession;
import com.telmerex.mobile.sdk.sync.SyncController;
import com.telmerex.mobile.sdk.error.ErrorCode;
import com.telmerex.mobile.sdk.notification.Notification2;
import com.telmerex.mobile.sdk.notification.PlatformType;
import com.telmerex.mobile.sdk.notification.ProviderType;

import java.security.cert.Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not thread-confined by itself: callbacks fire from whatever thread ApiClient delivers results
 * on, so callback implementations must handle that.
 */
public final class BackendClient {
    /**
     * Started in the constructor and never stopped here, so its looper lives as long as the
     * process keeps it.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Stays null until initialize succeeds; checkBackendClient uses that to reject every call made
     * before initialization.
     */
    private ApiClient backendClient;
    /**
     * Built together with backendClient in initialize, so updateDeviceState can use it once
     * checkBackendClient has passed.
     */
    private SyncController deviceManager = null;

    private SeProcessor sdkStateHandler;
    private FileStore readerStateHandler;
    private SeSession deviceStateHandler;
    private ReaderCallback readerCallback;
    private RegistrationCallback registrationCallback;
    private MessageSender errorCallback;

    public BackendClient() {
        // The thread must be started before getLooper is called, otherwise no looper exists yet to
        // build the Handler on.
        handlerThread = new HandlerThread("AcmeMobileSdkCoreHandlerThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
    }

    public void setReaderStateHandler(FileStore stateHandler) {
        readerStateHandler = stateHandler;
    }

    public void setDeviceStateHandler(SeSession deviceStateHandler) {
        this.deviceStateHandler = deviceStateHandler;
    }

    public void setSdkStateHandler(SeProcessor sdkStateHandler) {
        this.sdkStateHandler = sdkStateHandler;
    }

    public void setReaderCallback(ReaderCallback readerCallback) {
        this.readerCallback = readerCallback;
    }

    public void setRegistrationCallback(RegistrationCallback registrationCallback) {
        this.registrationCallback = registrationCallback;
    }

    public void setErrorCallback(MessageSender errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Null URL, user name and password become empty strings, so a null URL fails in normalizeUrl's
     * emptiness check rather than with a null dereference. Every ApiException2 raised during setup
     * is rethrown as BackendException carrying the same ErrorInfo.
     */
    public void initialize(String backendUrl, String userName, String password, boolean useSSLPinning, Certificate[] certificates, String sdkVersion) throws BackendException {

        if(backendUrl == null)
            backendUrl = "";

        if(userName == null)
            userName = "";

        if(password == null)
            password = "";

        try
        {
            // sdkVersion is checked before the URL, so a missing version is the error reported
            // when both are bad.
            requireNotEmpty(sdkVersion, "sdkVersion");

            // normalizeUrl guarantees a trailing slash, so the path joins cleanly: a trimmed https
            // base ending in "/api" becomes ".../api/v4/sdk".
            backendUrl = normalizeUrl(backendUrl) + "v4/sdk";

            backendClient = new ApiClient(handler, backendUrl, userName, password, useSSLPinning, certificates, sdkVersion);
            // Captures the current errorCallback and state handlers; a second initialize call
            // replaces both the client and the controller.
            deviceManager = new SyncController(this, backendClient,errorCallback, sdkStateHandler, readerStateHandler, deviceStateHandler);
        }
        catch (ApiException2 e)
        {
            throw new BackendException(e.getErrorInfo());
        }
    }

    /**
     * Never throws; validation, JSON-building and response failures all end in
     * onRegistrationFailed, either synchronously here or later from the response listener.
     */
    public void initiateRegistration(long mobileAppId, String osDevicePushId,
                                     ProviderType pushProviderType, String publicRegistrationId,
                                     CardInfo supportedRfInterfaces, Notification2 confirmationMethod,
                                     String sdkVersion, PlatformType osType, String osVersion,
                                     String phoneManufacturer, String phoneModel,
                                     ChannelSlot securityCategory) {
        try {
            checkBackendClient();
            // mobileAppId and osDevicePushId are not checked; any long and a null push id are
            // accepted.
            validateRegistrationParams(mobileAppId, osDevicePushId, pushProviderType,
                    publicRegistrationId, supportedRfInterfaces, confirmationMethod, sdkVersion,
                    osType, osVersion, phoneManufacturer, phoneModel, securityCategory);

            JSONObject body = new JSONObject();
            try {
                body.put("mobileAppId", mobileAppId);
                // The push id and push type are optional in the body: a null id or
                // ProviderType.NONE simply leaves the key out.
                if (osDevicePushId != null) body.put("pushId", osDevicePushId);
                if (pushProviderType != ProviderType.NONE) body.put("pushType", pushProviderType.getValue());
                body.put("publicRegistrationId", publicRegistrationId);
                body.put("supportedRfInterfaces", CardInfo.serialize(supportedRfInterfaces));
                body.put("confirmationMethod", confirmationMethod);
                body.put("sdkVersion", sdkVersion);
                body.put("osType", osType.getValue());
                body.put("osVersion", osVersion);
                body.put("phoneVendor", phoneManufacturer);
                body.put("phoneModel", phoneModel);
                body.put("securityCategory", securityCategory.getValue());
            } catch (JSONException e) {
                throw ResponseUtils.fromThrowable(e);
            }

            // The response must contain mobileAppInstanceId; a missing key becomes a BACKEND_ERROR
            // and is routed to onRegistrationFailed like any unwrap failure.
            backendClient.post("initiateRegistration", body, new EventListener() {
                @Override
                public void onEvent(Result result) {
                    ErrorInfo errorinfo = new ErrorInfo();
                    try {
                        JSONObject response = ResponseUtils.unwrap(result);
                        try {
                            String appInstanceId = response.getString("mobileAppInstanceId");
                            registrationCallback.onRegistrationInitiated(errorinfo, appInstanceId);
                        } catch (JSONException e) {
                            errorinfo = ResponseUtils.toApiError(ErrorInfo.ApiErrorType.BACKEND_ERROR, e);
                            throw new ApiException2(errorinfo);
                        }
                    } catch (ApiException2 e) {
                        registrationCallback.onRegistrationFailed(e.getErrorInfo());
                    }
                }
            });
        } catch (ApiException2 e) {
            registrationCallback.onRegistrationFailed(e.getErrorInfo());
        }
    }

    /**
     * Unlike the registration calls, failures here are reported twice: first to errorCallback,
     * then thrown as BackendException.
     */
    public void updateDeviceState(String appInstanceId, boolean sendToBackEnd) throws BackendException
    {
        try
        {
            checkBackendClient();
            validateInstanceId(appInstanceId);

            // sendToBackEnd is passed through unchanged; the sync itself runs inside
            // SyncController.
            deviceManager.start(appInstanceId, sendToBackEnd);
        }
        catch (ApiException2 e)
        {
            errorCallback.onError(e.getErrorInfo());
            throw new BackendException(e.getErrorInfo());
        }
    }

    /**
     * A null pinNumber is rejected, but an empty one is accepted, because validateRegisterParams
     * uses requireNonNull for the token.
     */
    public void register(String appInstanceId, String pinNumber) {
        try {
            checkBackendClient();
            validateRegisterParams(appInstanceId, pinNumber);

            JSONObject body = new JSONObject();
            try {
                body.put("mobileAppInstanceId", appInstanceId);
                body.put("token", pinNumber);
            } catch (JSONException e) {
                throw ResponseUtils.fromThrowable(e);
            }

            // The response must carry deviceId, which is handed to onDeviceRegistered together
            // with an empty ErrorInfo marking success.
            backendClient.post("register", body, new EventListener() {
                @Override
                public void onEvent(Result result) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    try {
                        JSONObject response = ResponseUtils.unwrap(result);
                        try {
                            String deviceId = response.getString("deviceId");
                            registrationCallback.onDeviceRegistered(errorInfo, deviceId);
                        } catch (JSONException e) {
                            errorInfo = ResponseUtils.toApiError(ErrorInfo.ApiErrorType.BACKEND_ERROR, e);
                            throw new ApiException2(errorInfo);
                        } catch (RepositoryException e) {
                            throw new ApiException2(e.getErrorInfo());
                        }
                    } catch (ApiException2 e) {
                        // Only CORE_ERROR failures are reported back to the backend via
                        // lastOperationResult. Backend or parameter errors are not, and the report
                        // is sent before the app's error callback runs.
                        if (e.getErrorInfo().getType() == ErrorInfo.ApiErrorType.CORE_ERROR) {
                            reportLastOperationResult(appInstanceId, e);
                        }
                        registrationCallback.onRegistrationError(e.getErrorInfo());
                    }
                }
            });
        } catch (ApiException2 e) {
            registrationCallback.onRegistrationError(e.getErrorInfo());
        }
    }


    /**
     * Only appInstanceId is required; every other argument may be null, and nulls or NONE/UNKNOWN
     * enum values are omitted from the body.
     */
    public void updateDeviceInfo(String appInstanceId,
                                 CardInfo supportedRfInterfaces,
                                 String osDevicePushId,
                                 ProviderType pushProviderType,
                                 String sdkVersion,
                                 String osVersion,
                                 String phoneManufacturer,
                                 String phoneModel,
                                 PlatformType osType,
                                 ChannelSlot securityCategory) {
        try {
            checkBackendClient();
            validateDeviceInfo(appInstanceId, supportedRfInterfaces, osDevicePushId,
                    pushProviderType, sdkVersion, osVersion, phoneManufacturer,
                    phoneModel, osType, securityCategory);

            JSONObject body = new JSONObject();
            try {
                body.put("mobileAppInstanceId", appInstanceId);
                if (supportedRfInterfaces != null) body.put("supportedRfInterfaces", CardInfo.serialize(supportedRfInterfaces));
                // org.json's put with a null value removes the key instead of storing null, so a
                // null push id or version string leaves that field out.
                body.put("pushId", osDevicePushId);
                if (pushProviderType != null && pushProviderType != ProviderType.NONE) body.put("pushType", pushProviderType.getValue());
                body.put("sdkVersion", sdkVersion);
                body.put("osVersion", osVersion);
                body.put("phoneVendor", phoneManufacturer);
                body.put("phoneModel", phoneModel);
                if (osType != null && osType != PlatformType.NONE) body.put("osType", osType.getValue());
                if (securityCategory != null && securityCategory != ChannelSlot.UNKNOWN) body.put("securityCategory", securityCategory.getValue());
            } catch (JSONException e) {
                throw ResponseUtils.fromThrowable(e);
            }

            backendClient.post("updateDeviceInfo", body, new EventListener() {
                @Override
                public void onEvent(Result result) {
                    // A fresh ErrorInfo means success; onDeviceInfoUpdated is called exactly once
                    // per response, with either this empty one or the unwrap failure.
                    ErrorInfo errorInfo = new ErrorInfo();

                    try {
                        ResponseUtils.unwrap(result);
                    }
                    catch (ApiException2 e) {
                        errorInfo = e.getErrorInfo();
                   }
                   registrationCallback.onDeviceInfoUpdated(errorInfo);
                }
            });
        } catch (ApiException2 e) {
            registrationCallback.onDeviceInfoUpdated(e.getErrorInfo());
        }
    }

    /**
     * Package-private so it can be exercised directly. The emptiness check runs before and after
     * trimming, so a whitespace-only URL fails as empty rather than failing the https check.
     */
    String normalizeUrl(String rawUrl) throws ApiException2 {
        requireNotEmpty(rawUrl, "acmeServerUrl");

        rawUrl = rawUrl.trim();

        requireNotEmpty(rawUrl, "acmeServerUrl");

        // The prefix match is case-sensitive, so an upper-case scheme is rejected as well as any
        // plain http URL.
        if (!rawUrl.startsWith("https://")) {
            throw ResponseUtils.createError(ErrorCode.INVALID_BACKEND_PARAMETERS, "only https URLs are allowed");
        }

        // If the backend URL has no final slash, add it now.
        if (!rawUrl.endsWith("/")) {
            rawUrl += "/";
        }

        return rawUrl;
    }

    /**
     * Guards every public backend call. It rejects use before initialize, and also a client whose
     * base URL is null or exactly "/sdk".
     */
    void checkBackendClient() throws ApiException2 {

        if (backendClient == null) {
            throw ResponseUtils.createError(ErrorCode.GENERAL_ERROR, "not initialized");
        }
        else {
            if ((backendClient.getBaseUrl() == null) || ("/sdk".equals(backendClient.getBaseUrl()))) {
                throw ResponseUtils.createError(ErrorCode.INVALID_BACKEND_PARAMETERS, "back-end URL must not be empty or null");
            }
        }
    }

    /**
     * Used where an empty value is acceptable but null is not; the parameter name in the message
     * is the backend field name, not the Java argument name.
     */
    void requireNonNull(Object parameter, String parameterName) throws ApiException2 {
        if (parameter == null) {
            throw ResponseUtils.createError(
                    ErrorCode.INVALID_BACKEND_PARAMETERS,
                    "Invalid parameter: " + parameterName + " must not be null"
            );
        }
    }

    /**
     * Rejects null and the zero-length string only; whitespace is not trimmed here, so "  "
     * passes.
     */
    void requireNotEmpty(String parameter, String parameterName) throws ApiException2 {
        if ((parameter == null) || "".equals(parameter)) {
            throw ResponseUtils.createError(
                    ErrorCode.INVALID_BACKEND_PARAMETERS,
                    "Invalid parameter: " + parameterName + " must not be empty or null"
            );
        }
    }

    /**
     * mobileAppId, osDevicePushId, osVersion, phoneManufacturer and phoneModel are not checked;
     * nulls among the string fields are dropped from the body by org.json's put.
     */
    void validateRegistrationParams(long mobileAppId, String osDevicePushId,
                                    ProviderType pushProviderType, String publicRegistrationId,
                                    CardInfo supportedRfInterfaces, Notification2 confirmationMethod,
                                    String sdkVersion, PlatformType osType, String osVersion,
                                    String phoneManufacturer, String phoneModel,
                                    ChannelSlot securityCategory)
            throws ApiException2 {

        requireNonNull(pushProviderType, "pushType");
        requireNotEmpty(publicRegistrationId, "publicRegistrationId");
        requireNonNull(supportedRfInterfaces, "supportedRfInterfaces");
        requireNonNull(confirmationMethod, "confirmationMethod");
        requireNotEmpty(sdkVersion, "sdkVersion");
        requireNonNull(osType, "osType");
        requireNonNull(securityCategory, "securityCategory");
    }

    void validateInstanceId(String appInstanceId) throws ApiException2 {
        requireNotEmpty(appInstanceId, "mobileAppInstanceId");
    }

    /**
     * Only the instance id is enforced; the other parameters are accepted in any state and
     * filtered when the body is built.
     */
    void validateDeviceInfo(String appInstanceId, CardInfo supportedRfInterfaces,
                            String osDevicePushId, ProviderType pushProviderType,
                            String sdkVersion, String osVersion,
                            String phoneManufacturer, String phoneModel,
                            PlatformType osType,
                            ChannelSlot securityCategory)
            throws ApiException2 {
        requireNotEmpty(appInstanceId, "mobileAppInstanceId");
    }

    void validateRegisterParams(String appInstanceId, String pinNumber) throws ApiException2 {
        requireNotEmpty(appInstanceId, "mobileAppInstanceId");
        requireNonNull(pinNumber, "token");
    }

    /**
     * Fire-and-forget: the posted result is discarded and every ApiException2 is swallowed, so a
     * failed report never reaches the caller or any callback.
     */
    public void reportLastOperationResult(
            String appInstanceId,
            ApiFailure coreException)
    {
        try
        {
            checkBackendClient();

            // Reads the detail from the failure's ErrorInfo; register passes its ApiException2
            // here, which it can do because that exception is an ApiFailure.
            ErrorDetail errorDetail = coreException.getErrorInfo().getDetail();

            JSONObject body = new JSONObject();
            try
            {
                body.put("mobileAppInstanceId", appInstanceId);

                body.put("status", ErrorDetail.serialize(errorDetail));
            }
            catch (JSONException e)
            {
                throw ResponseUtils.fromThrowable(e);
            }

            backendClient.post("lastOperationResult", body, new EventListener() {
                @Override
                public void onEvent(Result result) {
                // The result of this call is ignored.
            }
            });
        }
        catch (ApiException2 e)
        {
            // Errors while reporting are ignored.
        }
    }
}
