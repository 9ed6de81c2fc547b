/*
 * Exposes the TelmerexSdk API as one shared instance that passes each call to an SdkController
 * engine. getInstance must be called first: it builds the instance, which attaches an application
 * context and starts the engine. Each public method converts API enums to engine types, checks
 * that the engine is connected and, for many methods, also running, then makes one engine call. An
 * SdkRequestException is rethrown as a TelmerexSdkException carrying an ErrorCode for that
 * operation. registerToken, sendPushToken and stop hand failures to the engine instead of
 * throwing, and removeListener drops them.
 */
package com.telmerex.mobile.sdk.impl;

import android.app.Service;
import android.content.Context;

import com.telmerex.mobile.sdk.api.TelmerexSdk;
import com.telmerex.mobile.sdk.api.exception.TelmerexSdkException;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.DeviceListener;
import com.telmerex.mobile.sdk.api.listener.ErrorListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.listener.StateListener;
import com.telmerex.mobile.sdk.api.listener.TransferListener;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.DefaultMode;
import com.telmerex.mobile.sdk.api.types.ErrorCode;
import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NotificationType;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.convert.NeonFile;
import com.telmerex.mobile.sdk.convert.StatusMapper;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.data.ApduCommand2;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.CredentialFilter;
import com.telmerex.mobile.sdk.data.CredentialSpec;
import com.telmerex.mobile.sdk.data.PushProvider;
import com.telmerex.mobile.sdk.types.CredentialConfig;
import com.telmerex.mobile.sdk.types.DataBlock;
import com.telmerex.mobile.sdk.types.InterfaceKind;
import com.telmerex.mobile.sdk.notification.Notification2;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import java.util.List;

public class TelmerexSdkImpl
implements TelmerexSdk {
    /**
     * Set by getInstance from the caller's context. It is assigned before the instance is built,
     * so it stays set even when construction fails.
     */
    private static Context appContext = null;
    /**
     * The single instance. It stays null until a constructor call completes, so a failed start
     * lets a later getInstance call try again.
     */
    private static TelmerexSdk instance = null;
    /**
     * Class-wide monitor that getInstance holds while it checks and creates the instance, so two
     * threads cannot both construct one.
     */
    private static final Object lock = new Object();
    /**
     * Per-instance monitor held only by setNeonFileActive and setRfInterfaceActive. Those two
     * calls run one at a time against each other; the other methods do not take it.
     */
    private final Object instanceLock;
    /**
     * Created in the field initializer, which runs before the constructor body, so attachContext
     * and start in the constructor already have an engine to call.
     */
    private final SdkController engine = new SdkCore();

    /**
     * The context is attached before start() runs, so the engine can use it during start-up. A
     * failed start is turned into a TelmerexSdkException with GENERAL_ERROR, and no instance is
     * stored.
     */
    private TelmerexSdkImpl(Context context) throws TelmerexSdkException {
        this.engine.attachContext(context);
        this.instanceLock = new Object();
        try {
            this.engine.start();
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
    }

    // Empty hooks run around every API call.
    private void beginCall() {
    }

    private void endCall() {
    }

    /**
     * Returns the shared instance, creating it on the first call. Once it exists, the context
     * argument is ignored, even when it is null. A null context, or one whose application context
     * is null and which is not a Service, fails with GENERAL_ERROR and "Context is null, not
     * valid".
     */
    public static TelmerexSdk getInstance(Context context) throws TelmerexSdkException {
        TelmerexSdk telmerexSdk = instance;
        // Fast path that reads the field without the lock. Once an instance exists, later callers
        // skip synchronization.
        if (telmerexSdk == null) {
            synchronized (lock) {
                TelmerexSdk telmerexSdk2 = instance;
                // Checked again under the lock, because another thread may have created the
                // instance between the first read and acquiring the lock.
                if (telmerexSdk2 == null) {
                    if (context == null) {
                        ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Context is null, not valid");
                        ApiError apiError = StatusMapper.toStatus(ErrorCode.GENERAL_ERROR, errorInfo);
                        throw new TelmerexSdkException(apiError);
                    }
                    // The application context is preferred over the given context. A Service is
                    // used directly only when its application context comes back null.
                    appContext = context.getApplicationContext();
                    if (appContext == null && context instanceof Service) {
                        appContext = context;
                    }
                    if (appContext == null) {
                        ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Context is null, not valid");
                        ApiError apiError = StatusMapper.toStatus(ErrorCode.GENERAL_ERROR, errorInfo);
                        throw new TelmerexSdkException(apiError);
                    }
                    // If the constructor throws, instance is never assigned, and the exception
                    // leaves getInstance as a TelmerexSdkException with GENERAL_ERROR.
                    TelmerexSdkImpl telmerexSdkImpl = new TelmerexSdkImpl(appContext);
                    instance = telmerexSdkImpl;
                    telmerexSdk2 = telmerexSdkImpl;
                }
                telmerexSdk = telmerexSdk2;
            }
        }
        return telmerexSdk;
    }

    /**
     * Size gate for sendLcMessageToBackend, inclusive at 32768 bytes. A 32768-byte message passes,
     * a 32769-byte message fails, and null returns false.
     */
    private boolean isWithinBackendLimit(byte[] message) {
        if (message == null) {
            return false;
        }
        return message.length <= 32768;
    }

    /**
     * Size gate for sendLcMessage, inclusive at 200 bytes. A 200-byte message passes, 201 bytes
     * fails, and null returns false.
     */
    private boolean isWithinLcMessageLimit(byte[] message) {
        if (message == null) {
            return false;
        }
        return message.length <= 200;
    }

    /**
     * Maps the API default mode to an engine CredentialConfig. LC_PROJECT_DEFAULT becomes
     * PROJECT_DEFAULT, MOBILE_APP_DEFAULT falls out of the switch to GLOBAL_DEFAULT, and any other
     * value throws WRONG_PARAMETER.
     */
    private CredentialConfig toFileDefaultMode(DefaultMode defaultMode) throws SdkRequestException {
        switch (defaultMode) {
            default: {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "Unknown File Default mode");
                throw new SdkRequestException(errorInfo, "Unknown File Default mode");
            }
            case LC_PROJECT_DEFAULT: {
                return CredentialConfig.PROJECT_DEFAULT;
            }
            case MOBILE_APP_DEFAULT: 
        }
        return CredentialConfig.GLOBAL_DEFAULT;
    }

    /**
     * Maps the API RF interface to an engine InterfaceKind. NFC_HCE falls out of the switch to
     * HCE, the two BLE roles map by name, and any other value throws WRONG_PARAMETER "RF interface
     * not supported".
     */
    private InterfaceKind toRfInterface(RfInterface rfInterface) throws SdkRequestException {
        switch (rfInterface) {
            default: {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "RF interface not supported");
                throw new SdkRequestException(errorInfo, "RF interface not supported");
            }
            case BLE_CENTRAL: {
                return InterfaceKind.BLE_CENTRAL;
            }
            case BLE_PERIPHERAL: {
                return InterfaceKind.BLE_PERIPHERAL;
            }
            case NFC_HCE: 
        }
        return InterfaceKind.HCE;
    }

    /**
     * Builds an engine Credential from a NeonFileInfo. A handle with a file id is rebuilt through
     * createFromData from its expiry and id. A handle with only a default name is built through
     * createCredential. A null handle, or one with neither, fails with FILE_INVALID.
     */
    private Credential toFile(NeonFileInfo fileHandle) throws TelmerexSdkException {
        try {
            if (fileHandle == null) {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.FILE_INVALID, "File not valid");
                ApiError apiError = StatusMapper.toStatus(ErrorCode.GENERAL_ERROR, errorInfo);
                throw new TelmerexSdkException(apiError);
            }
            // A file id wins over a default name. A handle that carries both is always rebuilt
            // from its id.
            if (fileHandle.hasFileId()) {
                CommandResponse commandResponse = new CommandResponse(fileHandle.getExpiry(), fileHandle.getFileId());
                return this.engine.createFromData(commandResponse);
            }
            if (!fileHandle.hasDefaultName()) {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.FILE_INVALID, "File not valid");
                ApiError apiError = StatusMapper.toStatus(ErrorCode.GENERAL_ERROR, errorInfo);
                throw new TelmerexSdkException(apiError);
            }
            CredentialSpec credentialSpec = new CredentialSpec(fileHandle.getExpiry(), fileHandle.getDefaultName());
            return this.engine.createCredential(credentialSpec);
        }
        catch (Exception exception) {
            // This catch also takes the TelmerexSdkException thrown above for a null or unusable
            // handle, so that error is passed to fromThrowable and wrapped once more with
            // GENERAL_ERROR, like any engine failure.
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, exception);
            throw new TelmerexSdkException(apiError);
        }
    }

    /**
     * Maps an API FileState to the engine filter of the same name, with AVAILABLE falling out of
     * the switch to available. Unlike the other mappers it never throws: any unmatched value
     * becomes the unknown filter.
     */
    private CredentialFilter toDeployState(FileState fileState) {
        switch (fileState) {
            default: {
                return CredentialFilter.unknown;
            }
            case REJECTED: {
                return CredentialFilter.rejected;
            }
            case REMOVED: {
                return CredentialFilter.removed;
            }
            case REMOVE_IN_PROGRESS: {
                return CredentialFilter.remove_in_progress;
            }
            case REQUEST_REMOVE: {
                return CredentialFilter.request_remove;
            }
            case REQUEST_ADD: {
                return CredentialFilter.request_add;
            }
            case DEPLOYED: {
                return CredentialFilter.deployed;
            }
            case DEPLOY_IN_PROGRESS: {
                return CredentialFilter.deploy_in_progress;
            }
            case AVAILABLE: 
        }
        return CredentialFilter.available;
    }

    /**
     * Maps the API push type to an engine PushProvider. FCM and GCM map by name, null becomes
     * UNKNOWN, and any other value throws WRONG_PARAMETER "Unknown Push Type".
     */
    private PushProvider toPushType(PushType pushType) throws SdkRequestException {
        // Switching on a null enum throws NullPointerException, so null is handled here before the
        // switch is reached.
        if (pushType == null) {
            return PushProvider.UNKNOWN;
        }
        switch (pushType) {
            default: {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "Unknown Push Type");
                throw new SdkRequestException(errorInfo, "Unknown Push Type");
            }
            case FCM: {
                return PushProvider.FCM;
            }
            case GCM: 
        }
        return PushProvider.GCM;
    }

    /**
     * Shared null check for listener registration. It takes a StateListener, so every listener
     * type added through this class goes through this one check.
     */
    private void requireListener(StateListener stateListener) throws SdkRequestException {
        if (stateListener == null) {
            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "Listener is not valid");
            throw new SdkRequestException(errorInfo, "Listener is not valid");
        }
    }

    /**
     * Passes when engine.isRunning() is true and otherwise throws SDK_NOT_REGISTERED. The
     * ErrorInfo is created before the check, even when the check passes.
     */
    private void requireRegistered() throws SdkRequestException {
        ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.SDK_NOT_REGISTERED, "SDK is not registered.");
        if (this.engine.isRunning()) {
            return;
        }
        throw new SdkRequestException(errorInfo, "SDK is not registered.");
    }

    /**
     * Passes when engine.isLocked reports true for the interface, the same value
     * isRfInterfaceActive returns, and otherwise throws INTERFACE_NOT_ACTIVE.
     */
    private void requireRfInterfaceActive(InterfaceKind interfaceKind) throws SdkRequestException {
        ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.INTERFACE_NOT_ACTIVE, "RF Interface not active");
        if (this.engine.isLocked(interfaceKind)) {
            return;
        }
        throw new SdkRequestException(errorInfo, "Rf Interface " + interfaceKind + "not active");
    }

    /**
     * Passes when engine.isReady reports true for the interface and otherwise throws
     * INTERFACE_NOT_HW_ENABLED.
     */
    private void requireRfInterfaceHardwareEnabled(InterfaceKind interfaceKind) throws SdkRequestException {
        ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.INTERFACE_NOT_HW_ENABLED, "RF Interface not hardware enabled");
        if (this.engine.isReady(interfaceKind)) {
            return;
        }
        throw new SdkRequestException(errorInfo, "Rf Interface " + interfaceKind + "not active");
    }

    /**
     * The base precondition for most operations. It passes when engine.isConnected() is true and
     * otherwise throws NOT_STARTED.
     */
    private void requireStarted() throws SdkRequestException {
        if (this.engine.isConnected()) {
            return;
        }
        ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.NOT_STARTED, "SDK is not started. Call start(...) at least once.");
        throw new SdkRequestException(errorInfo, "SDK is not started. Call start(...) at least once.");
    }

    /**
     * Every listener registration follows the same pattern. A null listener is rejected with
     * WRONG_PARAMETER, and engine errors are wrapped as TelmerexSdkException with GENERAL_ERROR.
     */
    @Override
    public void addLcListener(ErrorListener errorListener) throws TelmerexSdkException {
        this.beginCall();
        try {
            // Any listener type accepted here is a StateListener, because requireListener takes
            // one; each registration method differs only in which engine add method it calls.
            this.requireListener(errorListener);
            this.engine.addErrorListener(errorListener);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    @Override
    public void addRegistrationListener(ConnectionListener connectionListener) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireListener(connectionListener);
            this.engine.addConnectionListener(connectionListener);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    @Override
    public void addRfListener(TransferListener transferListener) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireListener(transferListener);
            this.engine.addTransferListener(transferListener);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    @Override
    public void addSdkListener(LogListener logListener) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireListener(logListener);
            this.engine.addLogListener(logListener);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    @Override
    public void addStateListener(DeviceListener deviceListener) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireListener(deviceListener);
            this.engine.addDeviceListener(deviceListener);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    @Override
    public void removeListener(StateListener stateListener) {
        this.beginCall();
        try {
            // A null listener is ignored without error, and an SdkRequestException from the engine
            // is dropped, so this method never reports failure to the caller.
            if (stateListener == null) return;
            this.engine.removeListener(stateListener);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            return;
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Forwards the four values to engine.logEvent without any started or registered check, so it
     * can be called right after getInstance.
     */
    @Override
    public void updateDeviceInfo(long mobileAppId, String backendUrl, String apiKey, String pluginKey) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.engine.logEvent(mobileAppId, backendUrl, apiKey, pluginKey);
            return;
        }
        catch (NullPointerException | SdkRequestException exception) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, exception);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Requires only a started engine, not a registered one. An unmatched state is queried with the
     * unknown filter instead of being rejected, and the engine's list is returned as it is.
     */
    @Override
    public List getFilesByState(FileState fileState) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            CredentialFilter credentialFilter = this.toDeployState(fileState);
            return this.engine.listByFilter(credentialFilter);
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Needs both a started and a registered engine, and returns the integer that engine.getState()
     * reports.
     */
    @Override
    public int getFileCount() throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            this.requireRegistered();
            return this.engine.getState();
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Requires a started engine. Before start, this throws NOT_STARTED wrapped as GENERAL_ERROR
     * instead of returning false.
     */
    @Override
    public boolean isRegistered() throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            return this.engine.isRunning();
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Returns engine.isLocked for the mapped interface, the same check requireRfInterfaceActive
     * applies. An unsupported interface throws instead of returning false.
     */
    @Override
    public boolean isRfInterfaceActive(RfInterface rfInterface) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            InterfaceKind interfaceKind = this.toRfInterface(rfInterface);
            return this.engine.isLocked(interfaceKind);
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Requires a started engine and a hardware-enabled interface, so an interface that is not
     * ready throws rather than returning false. Only after both checks does it read the
     * per-interface flag from the engine's CardInfo.
     */
    @Override
    public boolean isRfInterfaceAvailable(RfInterface rfInterface) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            this.requireRfInterfaceHardwareEnabled(this.toRfInterface(rfInterface));
            // The flag is chosen by the API enum, with BLE_PERIPHERAL falling out of the switch to
            // isBlePeripheralEnabled.
            CardInfo cardInfo = this.engine.getFileStore();
            switch (rfInterface) {
                default: {
                    return false;
                }
                case NFC_HCE: {
                    return cardInfo.isNfcHceEnabled();
                }
                case BLE_CENTRAL: {
                    return cardInfo.isBleCentralEnabled();
                }
                case BLE_PERIPHERAL: 
            }
            return cardInfo.isBlePeripheralEnabled();
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * The one query with no precondition. Any exception from the engine, not just
     * SdkRequestException, is wrapped with GENERAL_ERROR.
     */
    @Override
    public boolean isStarted() throws TelmerexSdkException {
        this.beginCall();
        try {
            return this.engine.isConnected();
        }
        catch (Exception exception) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, exception);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Passes the value to engine.setUserId once the engine is started. This method declares no
     * exception.
     */
    @Override
    public void registerToken(String detail) {
        this.beginCall();
        try {
            this.requireStarted();
            this.engine.setUserId(detail);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            // Failures, including NOT_STARTED, go to engine.notifySession as an ErrorInfo instead
            // of reaching the caller.
            this.engine.notifySession(sdkRequestException.getError());
            return;
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Checks run in a fixed order: started, registered, mode, null message, size, interface. The
     * first check that fails decides the error reported. Example: an unsupported mode with a null
     * message reports the mode error.
     */
    @Override
    public void sendLcMessage(byte[] message, LcMessageMode lcMessageMode, RfInterface rfInterface) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            this.requireRegistered();
            DataBlock dataBlock;
            switch (lcMessageMode) {
                case PLAIN: {
                    dataBlock = DataBlock.PLAIN;
                    break;
                }
                case ENCRYPTED_MACED_FILE_KEYS: {
                    dataBlock = DataBlock.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                }
                // A TelmerexSdkException thrown in this block is not an SdkRequestException, so it
                // passes the catch below unchanged and keeps LC_MESSAGE_SEND_FAILED.
                default: {
                    ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "LC message mode is not supported");
                    ApiError apiError = StatusMapper.toStatus(ErrorCode.LC_MESSAGE_SEND_FAILED, errorInfo);
                    throw new TelmerexSdkException(apiError);
                }
            }
            // A null message is caught here, after mode mapping, with its own error text instead
            // of the generic limit failure.
            if (message == null) {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "LC message must not be null");
                ApiError apiError = StatusMapper.toStatus(ErrorCode.LC_MESSAGE_SEND_FAILED, errorInfo);
                throw new TelmerexSdkException(apiError);
            }
            // The size check and the engine both use this copy, so changes the caller makes to its
            // array afterwards do not affect what was checked or sent.
            byte[] messageCopy = message.clone();
            // Example: a 201-byte message fails here with WRONG_PARAMETER under
            // LC_MESSAGE_SEND_FAILED, before the interface is even mapped.
            if (!this.isWithinLcMessageLimit(messageCopy)) {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "LC message can not be longer than 200 bytes");
                ApiError apiError = StatusMapper.toStatus(ErrorCode.LC_MESSAGE_SEND_FAILED, errorInfo);
                throw new TelmerexSdkException(apiError);
            }
            // An unsupported interface throws SdkRequestException here, and the catch below turns
            // it into LC_MESSAGE_SEND_FAILED rather than GENERAL_ERROR.
            InterfaceKind interfaceKind = this.toRfInterface(rfInterface);
            this.engine.encryptData(messageCopy, dataBlock, interfaceKind);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.LC_MESSAGE_SEND_FAILED, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Same order as sendLcMessage without mode or interface: started, registered, null, then a
     * 32768-byte limit. Every failure carries LC_MESSAGE_TO_BACKEND_FAILED.
     */
    @Override
    public void sendLcMessageToBackend(byte[] message) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            this.requireRegistered();
            if (message == null) {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "LC message must not be null");
                ApiError apiError = StatusMapper.toStatus(ErrorCode.LC_MESSAGE_TO_BACKEND_FAILED, errorInfo);
                throw new TelmerexSdkException(apiError);
            }
            byte[] messageCopy = message.clone();
            // Example: 32768 bytes passes and 32769 bytes fails here. That is a far larger limit
            // than the 200 bytes allowed for sendLcMessage.
            if (!this.isWithinBackendLimit(messageCopy)) {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes");
                ApiError apiError = StatusMapper.toStatus(ErrorCode.LC_MESSAGE_TO_BACKEND_FAILED, errorInfo);
                throw new TelmerexSdkException(apiError);
            }
            // The copy is handed to the engine as an LCMOB command with a null third argument.
            this.engine.processApdu(messageCopy, ApduCommand2.LCMOB, null);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.LC_MESSAGE_TO_BACKEND_FAILED, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Reports nothing to the caller. A missing start, an unknown push type and engine errors all
     * go to engine.removeSessionHandler as an ErrorInfo.
     */
    @Override
    public void sendPushToken(String publicRegistrationId, NotificationType notificationType, String pushToken, PushType pushType) {
        this.beginCall();
        try {
            this.requireStarted();
            Notification2 notification;
            // EMAIL and SMS map by name. Every other notification type falls to NONE and is still
            // submitted, so it is not rejected.
            switch (notificationType) {
                case EMAIL: {
                    notification = Notification2.EMAIL;
                    break;
                }
                case SMS: {
                    notification = Notification2.SMS;
                    break;
                }
                default: {
                    notification = Notification2.NONE;
                    break;
                }
            }
            PushProvider pushProvider;
            // A push-type failure has its own inner catch, so it is reported as GENERAL_ERROR
            // "Unknown Push Token type" rather than the WRONG_PARAMETER error the mapper built.
            try {
                pushProvider = this.toPushType(pushType);
            }
            catch (SdkRequestException sdkRequestException) {
                ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unknown Push Token type");
                this.engine.removeSessionHandler(errorInfo);
                return;
            }
            // A null push type arrives here as PushProvider.UNKNOWN and is submitted like any
            // other.
            this.engine.submitRequest(publicRegistrationId, pushToken, pushProvider, notification);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            // Catches NOT_STARTED and any SdkRequestException from submitRequest, passing the
            // engine's own ErrorInfo on.
            this.engine.removeSessionHandler(sdkRequestException.getError());
            return;
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Needs only a started engine. The flag is passed to engine.setDebugMode as given.
     */
    @Override
    public void setAutoDeploy(boolean autoDeploy) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            this.engine.setDebugMode(autoDeploy);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    /**
     * Needs only a started engine. The mode is mapped before the file, so an unknown mode is
     * reported even when the handle is also unusable. A failure in toFile reaches the caller as
     * the TelmerexSdkException that toFile built.
     */
    @Override
    public void setFileDefault(NeonFileInfo fileHandle, DefaultMode defaultMode, boolean isDefault) throws TelmerexSdkException {
        this.beginCall();
        try {
            this.requireStarted();
            CredentialConfig credentialConfig = this.toFileDefaultMode(defaultMode);
            Credential credential = this.toFile(fileHandle);
            this.engine.configureCredential(credential, credentialConfig, isDefault);
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            ApiError apiError = StatusMapper.fromThrowable(ErrorCode.GENERAL_ERROR, sdkRequestException);
            throw new TelmerexSdkException(apiError);
        }
        finally {
            this.endCall();
        }
    }

    @Override
    public void setNeonFileActive(NeonFileInfo fileHandle, boolean active) throws TelmerexSdkException {
        // Holds instanceLock, so this cannot overlap a setRfInterfaceActive call on the same
        // instance.
        synchronized (this.instanceLock) {
            this.beginCall();
            try {
                this.requireStarted();
                Credential credential = this.toFile(fileHandle);
                // true sends the credential to storeCredential, and false to setEnabled with
                // false. Only when that engine call returns normally is the handle cast to
                // NeonFile and marked read-only.
                if (active) {
                    this.engine.storeCredential(credential);
                } else {
                    this.engine.setEnabled(credential, false);
                }
                ((NeonFile)fileHandle).setReadOnly(true);
                return;
            }
            catch (SdkRequestException sdkRequestException) {
                // Failures are reported as SET_NEON_FILE_ACTIVE_FAILED. The exception from toFile
                // is a TelmerexSdkException and passes through unchanged.
                ApiError apiError = StatusMapper.fromThrowable(ErrorCode.SET_NEON_FILE_ACTIVE_FAILED, sdkRequestException);
                throw new TelmerexSdkException(apiError);
            }
            finally {
                this.endCall();
            }
        }
    }

    /**
     * Needs a started and registered engine and a hardware-enabled interface. Failures carry
     * SET_RF_INTERFACE_ACTIVE_FAILED and run under instanceLock, like setNeonFileActive.
     */
    @Override
    public void setRfInterfaceActive(RfInterface rfInterface, boolean active) throws TelmerexSdkException {
        synchronized (this.instanceLock) {
            this.beginCall();
            try {
                this.requireStarted();
                this.requireRegistered();
                // Mapping comes before the hardware check, so an unsupported interface fails here
                // before isReady is consulted.
                InterfaceKind interfaceKind = this.toRfInterface(rfInterface);
                this.requireRfInterfaceHardwareEnabled(interfaceKind);
                // true calls releaseLock directly. false first requires isLocked to report true,
                // throwing INTERFACE_NOT_ACTIVE otherwise, and only then calls openSession.
                if (active) {
                    this.engine.releaseLock(interfaceKind);
                } else {
                    this.requireRfInterfaceActive(interfaceKind);
                    this.engine.openSession(interfaceKind);
                }
                return;
            }
            catch (SdkRequestException sdkRequestException) {
                ApiError apiError = StatusMapper.fromThrowable(ErrorCode.SET_RF_INTERFACE_ACTIVE_FAILED, sdkRequestException);
                throw new TelmerexSdkException(apiError);
            }
            finally {
                this.endCall();
            }
        }
    }

    /**
     * Disconnects the engine only when it is both started and registered. Otherwise the
     * NOT_STARTED or SDK_NOT_REGISTERED error goes to the engine instead of the caller.
     */
    @Override
    public void stop() {
        this.beginCall();
        try {
            this.requireStarted();
            this.requireRegistered();
            this.engine.disconnect();
            return;
        }
        catch (SdkRequestException sdkRequestException) {
            // Errors from the checks or from disconnect are passed to engine.addSessionHandler,
            // and the method returns normally.
            this.engine.addSessionHandler(sdkRequestException.getError());
            return;
        }
        finally {
            this.endCall();
        }
    }
}
