package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.DeviceListener;
import com.telmerex.mobile.sdk.api.listener.ErrorListener;
import com.telmerex.mobile.sdk.api.listener.EventListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.listener.StateListener;
import com.telmerex.mobile.sdk.common.CredentialSource;
import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.EventSource;
import com.telmerex.mobile.sdk.common.FileStore;
import com.telmerex.mobile.sdk.common.StateChannel;
import com.telmerex.mobile.sdk.config.SdkConfig;
import com.telmerex.mobile.sdk.model.Command;
import com.telmerex.mobile.sdk.model.Credential;
import com.telmerex.mobile.sdk.model.CredentialFilter;
import com.telmerex.mobile.sdk.model.CredentialSpec;
import com.telmerex.mobile.sdk.model.DataBlock;
import com.telmerex.mobile.sdk.model.DeviceInfo;
import com.telmerex.mobile.sdk.model.Request;
import com.telmerex.mobile.sdk.model.Settings;
import com.telmerex.mobile.sdk.model.TransferType;
import com.telmerex.mobile.sdk.network.NetworkConfig;
import com.telmerex.mobile.sdk.network.ResponseChannel;
import com.telmerex.mobile.sdk.transport.AccessType;
import com.telmerex.mobile.sdk.transport.ConfigOptions;
import com.telmerex.mobile.sdk.transport.InterfaceType;
import com.telmerex.mobile.sdk.transport.KeyInfo;
import com.telmerex.mobile.sdk.transport.MimeType;
import com.telmerex.mobile.sdk.transport.TransportMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * <p/>
 * This interface describes the controller methods of the SDK
 *
 */
public interface SdkController {

    /**
     * Most methods declare SdkRequestException, so callers must handle a coded failure rather than
     * a null or sentinel result.
     */
    String getToken() throws SdkRequestException;

    /**
     * Unlike updateToken, this takes an error code alongside the token and declares no checked
     * exception.
     */
    void setToken(ErrorCode error, String token);

    void updateToken(ErrorCode error, String token) throws SdkRequestException;

    StateChannel getSettingsStateChannel() throws SdkRequestException;

    StateChannel getStateChannel();

    /**
     * Delivers its outcome through the given channel instead of a return value or a thrown
     * exception.
     */
    void submitRequest(String url, String accept, Request request, ResponseChannel channel);

    void setUserId(String userId);

    SdkConfig getConfig();

    String getVersion() throws SdkRequestException;

    Request getRequest() throws SdkRequestException;

    void setDebugMode(boolean enable);

    void attachContext(Context context);

    void addLogListener(LogListener listener);

    void applySettings(Settings settings) throws SdkRequestException;

    void configureNetwork(NetworkConfig config) throws SdkRequestException;

    String getSerialNumber() throws SdkRequestException;

    String getVersionString() throws SdkRequestException;

    String getLastMessage();

    String getDeviceId();

    int getErrorText(int resultCode) throws SdkRequestException;

    String getValue(String key) throws SdkRequestException;

    void notifyListener(InterfaceType type, EventSource source);

    void addStateListener(StateListener listener);

    /**
     * Returns the state as a raw int; the interface gives no enum for its meaning.
     */
    int getState();

    void addConnectionListener(ConnectionListener listener);

    void addDeviceListener(DeviceListener listener);

    void addErrorListener(ErrorListener listener);

    void addEventListener(EventListener listener);

    /**
     * start and stop may fail with SdkRequestException; isRunning reports the current state
     * without throwing.
     */
    void start() throws SdkRequestException;

    void stop() throws SdkRequestException;

    boolean isRunning();

    /**
     * connect can throw while disconnect cannot, so teardown paths may call disconnect without a
     * try block.
     */
    void connect() throws SdkRequestException;

    void disconnect();

    boolean isConnected();

    /**
     * Session handlers are registered and removed by ErrorCode value.
     */
    void addSessionHandler(ErrorCode sessionHandler);

    void notifySession(ErrorCode error);

    void handleSession(ErrorCode error);

    void removeSessionHandler(ErrorCode error);

    void notifySessionError(ErrorCode error, UUID session, InterfaceType type);

    void storeKey(KeyInfo keyInfo) throws SdkRequestException;

    /**
     * Progress is reported per session UUID, with a byte count and a percentage for one interface
     * type.
     */
    void reportProgress(UUID session, long bytes, int percentage, InterfaceType data);

    void cancelSession(UUID session, InterfaceType data);

    void bindListener(InterfaceType data, MimeType mimeType);

    /**
     * Lock, release and query all declare SdkRequestException, so a failed lock check must be
     * handled, not read as false.
     */
    void lockInterface(InterfaceType data) throws SdkRequestException;

    void releaseLock(InterfaceType data) throws SdkRequestException;

    boolean isLocked(InterfaceType data) throws SdkRequestException;

    FileStore getFileStore() throws SdkRequestException;

    String getStatusCode() throws SdkRequestException;

    String getStatusString() throws SdkRequestException;

    /**
     * Returns a raw ArrayList; element type is not declared, so callers must cast.
     */
    ArrayList listFiles() throws SdkRequestException;

    DeviceInfo getDeviceInfo() throws SdkRequestException;

    boolean isActive();

    void reset() throws SdkRequestException;

    void closeSession(InterfaceType type);

    /**
     * Results are written into the supplied DataBlock rather than returned.
     */
    void processApdu(byte[] apdu, Command command, DataBlock response) throws SdkRequestException;

    void readData(byte[] data, InterfaceType type, DataBlock response) throws SdkRequestException;

    /**
     * Declares no checked exception, unlike encryptData with the same parameter shape.
     */
    void writeData(byte[] configBlock, TransportMode transport, InterfaceType receiver);

    void encryptData(byte[] data, TransportMode transport, InterfaceType receiver) throws SdkRequestException;

    boolean isReady(InterfaceType data) throws SdkRequestException;

    void logEvent(long eventId, String eventCode, String eventMessage, String dataBlock) throws SdkRequestException;

    /**
     * Raw List return; element type is left undeclared, as with listCredentialsPage and
     * listByFilter.
     */
    List listCredentials() throws SdkRequestException;

    List listCredentialsPage() throws SdkRequestException;
    
    List listByFilter(CredentialFilter filter) throws SdkRequestException;

    void storeCredential(Credential credential) throws SdkRequestException;

    void deleteCredential(Credential credential) throws SdkRequestException;

    /**
     * checkAccess and hasAccess share a signature and both may throw, while grantAccess and
     * revokeAccess do not.
     */
    boolean checkAccess(long accessKey, AccessType operation, InterfaceType target) throws SdkRequestException;

    int getRetryCount() throws SdkRequestException;

    int getTimeout() throws SdkRequestException;

    JSONArray getJsonStatus() throws SdkRequestException;

    KeyInfo getKeyStore() throws SdkRequestException;

    KeyInfo getKeyInfo() throws SdkRequestException;

    void clearCache();

    JSONArray fetchJsonData() throws SdkRequestException;

    FileStore getFileStatus() throws SdkRequestException;

    /**
     * Unlike deleteCredential, this declares no checked exception.
     */
    void removeCredential(Credential credential);

    Credential createCredential(CredentialSpec credentialSpec) throws SdkRequestException;

    Credential resolveCredential(CredentialSource buffer) throws SdkRequestException;

    Credential createFromData(DataBlock dataBlock) throws SdkRequestException;

    void activateCredential(Credential credential) throws SdkRequestException;

    void suspendCredential(Credential credential) throws SdkRequestException;

    void configureCredential(Credential credential, ConfigOptions configOptions, boolean flag) throws SdkRequestException;

    void setCredentialFlag(Credential credential, boolean flag) throws SdkRequestException;

    void sendCommand(TransportMode transport, InterfaceType receiver);

    void sendBytes(byte[] data, InterfaceType target);

    void grantAccess(long accessKey, AccessType accessType, InterfaceType target);

    void verifyCredential(Credential credential) throws SdkRequestException;

    void revokeAccess(long accessKey, AccessType accessType, InterfaceType target);

    /**
     * Time bounds are passed as longs; their unit and ordering are not enforced by this interface.
     */
    void scheduleTransfer(TransferType transferType, Credential sourceCredential, InterfaceType sourceLock, long startTime, long endTime);

    void markPending(Credential credential);

    /**
     * Takes both the new update id and the previous one.
     */
    void cancelUpdate(Credential credential, InterfaceType credentialType, long updateId, long previousId);

    boolean hasAccess(long accessKey, AccessType accessType, InterfaceType target) throws SdkRequestException;

    void reportResult(UUID operationId, long timestamp, int resultCode, InterfaceType transport);

    /**
     * Same parameter shape as scheduleTransfer.
     */
    void scheduleDelete(TransferType transferType, Credential sourceCredential, InterfaceType sourceLock, long startTime, long endTime);

    void scheduleUpdate(Credential sourceCredential, InterfaceType targetCredential, long startTime, long endTime);
}
