/*
 * Declares the SDK controller contract, with methods named for tokens and settings, listener
 * registration, start and stop, connect and disconnect, sessions and transfers, APDU and data
 * exchange, access checks and credential handling. It holds no state or logic itself;
 * implementations supply both. Most methods declare the checked SdkRequestException, so callers
 * must catch or rethrow it. The listener adders, setters, session callbacks and the send, grant,
 * revoke and schedule methods declare none, so they cannot report failure that way.
 */
package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.DeviceListener;
import com.telmerex.mobile.sdk.api.listener.ErrorListener;
import com.telmerex.mobile.sdk.api.listener.TransferListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.listener.StateListener;
import com.telmerex.mobile.sdk.common.ApduBuffer;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.common.ByteSource;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.data.ApduCommand2;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.CredentialFilter;
import com.telmerex.mobile.sdk.data.CredentialSpec;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.types.CredentialList;
import com.telmerex.mobile.sdk.data.PushProvider;
import com.telmerex.mobile.sdk.credential.DataPayload;
import com.telmerex.mobile.sdk.credential.FileTransferEvent;
import com.telmerex.mobile.sdk.data.FileRecord;
import com.telmerex.mobile.sdk.notification.Notification2;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.CredentialConfig;
import com.telmerex.mobile.sdk.types.InterfaceKind;
import com.telmerex.mobile.sdk.types.DeviceInfoRecord;
import com.telmerex.mobile.sdk.types.ActivationState;
import com.telmerex.mobile.sdk.types.DataBlock;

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

    String getToken() throws SdkRequestException;

    /**
     * Takes the same parameters as updateToken but declares no checked exception, so any failure
     * here cannot surface as SdkRequestException.
     */
    void setToken(ErrorInfo error, String token);

    void updateToken(ErrorInfo error, String token) throws SdkRequestException;

    /**
     * Returns the same ChannelSlot type as getStateMachine, but only this one may throw
     * SdkRequestException.
     */
    ChannelSlot getSettingsState() throws SdkRequestException;

    ChannelSlot getStateMachine();

    /**
     * Returns nothing and declares no checked exception, so the caller gets no result or checked
     * failure back from this call.
     */
    void submitRequest(String url, String accept, PushProvider request, Notification2 channel);

    void setUserId(String userId);

    /**
     * Returns a FileException instance as an ordinary value rather than throwing it.
     */
    FileException getConfig();

    String getVersion() throws SdkRequestException;

    PushProvider getSettings() throws SdkRequestException;

    void setDebugMode(boolean enable);

    void attachContext(Context context);

    void addLogListener(LogListener listener);

    void applySettings(DataPayload settings) throws SdkRequestException;

    void sendRequest(FileRecord config) throws SdkRequestException;

    String getSerialNumber() throws SdkRequestException;

    String getVersionString() throws SdkRequestException;

    String getLastMessage();

    String getDeviceId() throws SdkRequestException;

    /**
     * Takes an int result code and returns an int, not a String.
     */
    int getErrorText(int resultCode) throws SdkRequestException;

    String lookupValue(String key) throws SdkRequestException;

    void notifyListener(InterfaceKind type, ByteSource source);

    /**
     * Takes a StateListener and may throw, while each add listener method here takes a different
     * listener type and declares no checked exception.
     */
    void removeListener(StateListener listener) throws SdkRequestException;

    int getState();

    void addConnectionListener(ConnectionListener listener);

    void addDeviceListener(DeviceListener listener);

    void addErrorListener(ErrorListener listener);

    void addTransferListener(TransferListener listener);

    void start() throws SdkRequestException;

    void stop() throws SdkRequestException;

    boolean isRunning();

    void connect() throws SdkRequestException;

    void disconnect();

    boolean isConnected();

    /**
     * These four session methods all take only an ErrorInfo, return nothing and declare no checked
     * exception.
     */
    void addSessionHandler(ErrorInfo sessionHandler);

    void notifySession(ErrorInfo error);

    void handleSession(ErrorInfo error);

    void removeSessionHandler(ErrorInfo error);

    void startSession(ErrorInfo error, UUID session, InterfaceKind type);

    void storeKey(DeviceInfoRecord keyInfo) throws SdkRequestException;

    /**
     * Progress is split into a long byte count and an int percentage. The signature does not
     * constrain either, so callers cannot rely on the percentage staying within 0 to 100.
     */
    void reportProgress(UUID session, long bytes, int percentage, InterfaceKind data);

    void cancelSession(UUID session, InterfaceKind data);

    void bindListener(InterfaceKind data, ActivationState mimeType);

    void openSession(InterfaceKind data) throws SdkRequestException;

    void releaseLock(InterfaceKind data) throws SdkRequestException;

    boolean isLocked(InterfaceKind data) throws SdkRequestException;

    CardInfo getFileStore() throws SdkRequestException;

    String getStatusCode() throws SdkRequestException;

    String getStatusString() throws SdkRequestException;

    /**
     * Uses a raw ArrayList, so callers get Object elements and must cast them; listCredentials,
     * listCredentialsPage and listByFilter return raw Lists in the same way.
     */
    ArrayList listFiles() throws SdkRequestException;

    CredentialList getDeviceInfo() throws SdkRequestException;

    boolean isActive() throws SdkRequestException;

    void reset() throws SdkRequestException;

    void closeSession(InterfaceKind type);

    /**
     * Takes the raw APDU bytes together with command and response objects and returns nothing; a
     * failure is reported only through SdkRequestException.
     */
    void processApdu(byte[] apdu, ApduCommand2 command, CommandResponse response) throws SdkRequestException;

    void readData(byte[] data, InterfaceKind type, CommandResponse response) throws SdkRequestException;

    /**
     * Same parameter shape as encryptData, but declares no checked exception.
     */
    void writeData(byte[] configBlock, DataBlock transport, InterfaceKind receiver);

    void encryptData(byte[] data, DataBlock transport, InterfaceKind receiver) throws SdkRequestException;

    boolean isReady(InterfaceKind data) throws SdkRequestException;

    /**
     * Takes a long event id and three strings; the signature fixes no format for them.
     */
    void logEvent(long eventId, String eventCode, String eventMessage, String dataBlock) throws SdkRequestException;

    List listCredentials() throws SdkRequestException;

    List listCredentialsPage() throws SdkRequestException;
    
    List listByFilter(CredentialFilter filter) throws SdkRequestException;

    void storeCredential(Credential credential) throws SdkRequestException;

    void deleteCredential(Credential credential) throws SdkRequestException;

    /**
     * checkAccess and hasAccess share this signature and both may throw. grantAccess and
     * revokeAccess take the same three arguments but declare no checked exception.
     */
    boolean checkAccess(long accessKey, IdMode operation, InterfaceKind target) throws SdkRequestException;

    int getRetryCount() throws SdkRequestException;

    int getTimeout() throws SdkRequestException;

    /**
     * Returns an org.json JSONArray, as fetchJsonData does.
     */
    JSONArray getJsonStatus() throws SdkRequestException;

    /**
     * getKeyStore and getKeyInfo both return DeviceInfoRecord, the same type that storeKey
     * accepts.
     */
    DeviceInfoRecord getKeyStore() throws SdkRequestException;

    DeviceInfoRecord getKeyInfo() throws SdkRequestException;

    void clearCache();

    JSONArray fetchJsonData() throws SdkRequestException;

    CardInfo getFileStatus() throws SdkRequestException;

    /**
     * Unlike deleteCredential, which takes the same Credential argument, this declares no checked
     * exception.
     */
    void removeCredential(Credential credential);

    /**
     * Three methods return a Credential, built in turn from a CredentialSpec, an ApduBuffer or a
     * CommandResponse; each may throw SdkRequestException.
     */
    Credential createCredential(CredentialSpec credentialSpec) throws SdkRequestException;

    Credential resolveCredential(ApduBuffer buffer) throws SdkRequestException;

    Credential createFromData(CommandResponse dataBlock) throws SdkRequestException;

    void activateCredential(Credential credential) throws SdkRequestException;

    void suspendCredential(Credential credential) throws SdkRequestException;

    /**
     * Takes configuration options plus a boolean flag; setEnabled takes a Credential with a
     * boolean flag alone.
     */
    void configureCredential(Credential credential, CredentialConfig configOptions, boolean flag) throws SdkRequestException;

    void setEnabled(Credential credential, boolean flag) throws SdkRequestException;

    void sendCommand(DataBlock transport, InterfaceKind receiver);

    void sendBytes(byte[] data, InterfaceKind target);

    void grantAccess(long accessKey, IdMode accessType, InterfaceKind target);

    void verifyCredential(Credential credential) throws SdkRequestException;

    void revokeAccess(long accessKey, IdMode accessType, InterfaceKind target);

    /**
     * scheduleTransfer and scheduleDelete take identical parameters. Their start and end times are
     * longs whose unit and order the signature does not enforce.
     */
    void scheduleTransfer(FileTransferEvent transferType, Credential sourceCredential, InterfaceKind sourceLock, long startTime, long endTime);

    void markPending(Credential credential);

    /**
     * Takes two long ids beside the credential and its InterfaceKind, and declares no checked
     * exception.
     */
    void cancelUpdate(Credential credential, InterfaceKind credentialType, long updateId, long previousId);

    boolean hasAccess(long accessKey, IdMode accessType, InterfaceKind target) throws SdkRequestException;

    /**
     * Reports an int result code against a UUID and a long timestamp, with no checked exception.
     */
    void reportResult(UUID operationId, long timestamp, int resultCode, InterfaceKind transport);

    void scheduleDelete(FileTransferEvent transferType, Credential sourceCredential, InterfaceKind sourceLock, long startTime, long endTime);

    /**
     * Unlike scheduleTransfer, this passes the second argument as an InterfaceKind and takes no
     * FileTransferEvent.
     */
    void scheduleUpdate(Credential sourceCredential, InterfaceKind targetCredential, long startTime, long endTime);
}
