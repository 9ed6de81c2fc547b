/*
 * Acts as the SDK's central controller: it sits between the card plugin (LcInterface), local
 * Storage, the Backend, and the managers for files, transport interfaces, device info and LC
 * messages. start() builds the managers and backend, attachContext() supplies the Android context,
 * and logEvent() then creates the plugin and storage and restores the persisted state. Most public
 * methods wrap one call on a collaborator and turn its checked exception into an
 * SdkRequestException. The rest are callbacks from the collaborators, which change the flags kept
 * here (registration, sync, device-info upload) and relay the outcome through the EventDispatcher.
 * Registration, synchronisation and device-info upload each run in two steps: a request is sent
 * here, and a later callback completes it.
 */
package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.transport.InterfaceException;
import com.telmerex.mobile.sdk.transport.TransportActivationManager;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.DeviceListener;
import com.telmerex.mobile.sdk.api.listener.ErrorListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.listener.StateListener;
import com.telmerex.mobile.sdk.api.listener.TransferListener;
import com.telmerex.mobile.sdk.session.Backend;
import com.telmerex.mobile.sdk.session.BackendException;
import com.telmerex.mobile.sdk.session2.BackendImpl;
import com.telmerex.mobile.sdk.common.ApduBuffer;
import com.telmerex.mobile.sdk.common.ByteSource;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.data.ApduCommand2;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.CredentialFilter;
import com.telmerex.mobile.sdk.types.CredentialList;
import com.telmerex.mobile.sdk.data.CredentialSpec;
import com.telmerex.mobile.sdk.credential.DataPayload;
import com.telmerex.mobile.sdk.credential.FileTransferEvent;
import com.telmerex.mobile.sdk.data.MessageOrigin;
import com.telmerex.mobile.sdk.data.PushProvider;
import com.telmerex.mobile.sdk.deviceinfo.DeviceInfoException;
import com.telmerex.mobile.sdk.deviceinfo.DeviceInfoManager;
import com.telmerex.mobile.sdk.events2.EventDispatcher;
import com.telmerex.mobile.sdk.files.FileManager;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.lcmessage.BackendQueue;
import com.telmerex.mobile.sdk.lcmessage.LcMessageException;
import com.telmerex.mobile.sdk.data.FileRecord;
import com.telmerex.mobile.sdk.notification.Notification2;
import com.telmerex.mobile.sdk.model.ModelException;
import com.telmerex.mobile.sdk.store.Storage;
import com.telmerex.mobile.sdk.api.CardException;
import com.telmerex.mobile.sdk.api.LcInterface;
import com.telmerex.mobile.sdk.pluginimpl.LcInterfaceImpl;
import com.telmerex.mobile.sdk.status.InterfaceStatus;
import com.telmerex.mobile.sdk.types.ActivationState;
import com.telmerex.mobile.sdk.types.CredentialConfig;
import com.telmerex.mobile.sdk.types.DataBlock;
import com.telmerex.mobile.sdk.types.DeviceInfoRecord;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceKind;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class SdkCore implements SdkController {

    /**
     * Created in start(); every backend request and configuration goes through this instance, so
     * start() must run before any method that uses it.
     */
    private Backend backend;
    private DeviceInfoManager deviceInfoManager;
    private BackendQueue lcMessageManager;
    private EventDispatcher eventNotifier;
    private FileManager fileManager;
    private LcInterface pluginManager;
    private Storage storage;
    private TransportActivationManager interfaceManager;
    /**
     * Holds the user name handed over when the backend announces a registration (setToken). It is
     * cleared to null once the registration finishes or is dropped, and getVersionString reads it.
     */
    private String pendingRegistration = "";
    /**
     * Interfaces, push token and push provider captured in submitRequest. updateToken persists
     * them only once the backend confirms the registration.
     */
    private CardInfo registrationInterfaces = null;
    private String registrationPushToken = null;
    private PushProvider registrationDeviceInfo = null;
    /**
     * True while the current sync asks the backend to report on files; it is set in disconnect()
     * from filesNeedCheck and cleared when the sync callback arrives.
     */
    private boolean reportPending = false;
    /**
     * Passed to the backend as the certificate-validation switch in configureBackend; nothing in
     * this class changes it.
     */
    private boolean certValidationEnabled = true;
    /**
     * Last error from a server file update. getConfig hands it out once and then clears it.
     */
    private FileException lastFileError = null;
    private Context appContext = null;
    private String clientId = "";
    /**
     * Mobile app id that is persisted and sent with LC messages and interface activation;
     * registrationId below is the id from the latest logEvent call and is used for backend
     * registration.
     */
    private long mobileAppId = 0;
    private long registrationId = 0;
    /**
     * Guards against overlapping syncs: disconnect() returns early while it is set, and
     * addSessionHandler clears it.
     */
    private boolean syncInProgress = false;
    /**
     * True from the moment storeKey sends a device-info record until handleSession processes the
     * reply; while it is set, sendDeviceInfos only queues records.
     */
    private boolean deviceInfoPending = false;
    /**
     * Set when the backend has started a registration; setUserId forwards the user id only in this
     * state.
     */
    private boolean registrationPending = false;
    /**
     * In-memory copy of the persisted stored flag; isRunning returns it and storeMobileAppId
     * refuses to overwrite the id while it is true.
     */
    private boolean storageReady = false;
    /**
     * Set when a local file check is needed (unknown plugin file, or a failed reporting sync); the
     * next disconnect() turns it into a reporting sync.
     */
    private boolean filesNeedCheck = false;
    /**
     * Makes the heavy part of logEvent run once; later calls only reset the plugin and reconfigure
     * the backend.
     */
    private boolean sdkInitialized = false;
    /**
     * Single-permit lock for plugin operations, taken in reset() and given back in clearCache();
     * callers must pair the two.
     */
    private Semaphore operationLock = new Semaphore(1);

    @Override
    public synchronized void attachContext(Context context) {
        // Must be called before logEvent, which passes this context to the plugin and to Storage.
        appContext = context;
    }

    @Override
    public void setUserId(String userId) {
        // A user id outside a pending registration is not sent; the failure is reported through
        // the registration-finished event.
        try {
            if (registrationPending) {
                backend.setUserId(userId);
            } else {
                ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "no pending registration");
                notifySession(error);
            }
        } catch (BackendException e) {
            notifySession(e.getError());
        }
    }

    @Override
    public void connect() throws SdkRequestException {
        try {
            // Any queue failure becomes an SdkRequestException; nothing else happens here.
            lcMessageManager.compact();
        } catch (LcMessageException e) {
            throw new SdkRequestException(e.getError(), "Error while mark LC messages pending");
        }
    }

    @Override
    public PushProvider getSettings() throws SdkRequestException {
        PushProvider provider;

        try {
            provider = storage.loadPushProvider();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieving device infos", e);
        }

        return provider;
    }

    @Override
    public String getToken() throws SdkRequestException {
        String token;

        try {
            token = storage.loadPushToken();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while getting push token", e);
        }

        return token;
    }

    @Override
    public CardInfo getFileStatus() throws SdkRequestException {
        CardInfo interfaces;

        try {
            interfaces = storage.loadInterfaces();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while the supported interfaces from storage", e);
        }

        return interfaces;
    }

    @Override
    public String getDeviceId() {
        return clientId;
    }

    @Override
    public DeviceInfoRecord getKeyStore() throws SdkRequestException {
        DeviceInfoRecord deviceInformation;

        try {
            deviceInformation = deviceInfoManager.getRecord();
        } catch (DeviceInfoException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieving device infos", e);
        }

        return deviceInformation;
    }

    @Override
    public boolean isActive() {
        return interfaceManager.isEnabled();
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        interfaceManager.setEnabled(debugMode);
    }

    @Override
    public void verifyCredential(Credential credential) throws SdkRequestException {
        try {
            fileManager.resetFileState(credential);
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while resetting file states" + credential, e);
        }
    }

    @Override
    public void openSession(InterfaceKind interfaces) throws SdkRequestException {
        try {
            // Turns off mobile-app-id mode for the given interfaces under the current mobileAppId.
            interfaceManager.disableAppIdMode(mobileAppId, IdMode.MobileAppIdMode, interfaces);
        } catch (InterfaceException e) {
            throw new SdkRequestException(e.getError(), "Error while deactivating the interface", e);
        }
    }

    @Override
    public String lookupValue(String userName) throws SdkRequestException {
        String result;

        try {
            result = pluginManager.queryInfo(userName);
        } catch (Exception e) {
            ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while communicate with the plugin", e);
            throw new SdkRequestException(error, "Error while communicate with the plugin");
        }

        return result;
    }

    @Override
    public void removeSessionHandler(ErrorInfo error) {
        // Drops the pending registration (for example when submitRequest fails) and reports the
        // error as the outcome of registration initialisation.
        registrationPending = false;
        pendingRegistration = null;
        eventNotifier.notifyBackendRegistrationInitialized(error);
    }

    @Override
    public void sendRequest(FileRecord reply) throws SdkRequestException {
        try {
            fileManager.addFile(reply);
        } catch (FileException e) {
            // Kept so getConfig can hand the failure to the caller later, in addition to the
            // exception thrown now.
            lastFileError = e;
            throw new SdkRequestException(e.getError(), "Error while handling file update from server");
        }
    }

    @Override
    public void setToken(ErrorInfo error, String userName) {
        // Backend callback opening a registration: it records the user name so that setUserId and
        // getVersionString can use it.
        registrationPending = true;
        pendingRegistration = userName;
        eventNotifier.notifyBackendRegistrationInitialized(error);
    }

    @Override
    public boolean hasAccess(long file, IdMode mode, InterfaceKind interfaces) throws SdkRequestException {
        boolean purseEnabled = false;
        try {
            purseEnabled = pluginManager.selectFile(file, mode, interfaces);
        } catch (CardException e) {
            throw new SdkRequestException(e.getError(), "Error while activate the interface", e);
        }

        return purseEnabled;
    }

    @Override
    public void updateToken(ErrorInfo error, String userId) throws SdkRequestException {
        try {
            // Persists the data captured in submitRequest together with the given user id, then
            // resets the in-memory registration state; on failure that state is left untouched.
            storeRegistrationData(
                    registrationId,
                    pendingRegistration,
                    registrationPushToken,
                    registrationDeviceInfo,
                    registrationInterfaces,
                    userId);

            pendingRegistration = null;
            registrationInterfaces = null;
            registrationPending = false;
        } catch (SdkRequestException e) {
            // The error parameter is replaced so that the finished event in the finally block
            // carries the failure instead of the original status.
            error = e.getError();
            throw new SdkRequestException(e.getError(), "Error while finishing registration", e);
        } finally {

            // Runs on success and on failure alike, so listeners always get exactly one
            // registration-finished event.
            eventNotifier.notifyBackendRegistrationFinished(error);
        }
    }

    @Override
    public int getErrorText(int count) throws SdkRequestException {
        int markedPendingCount = 0;
        try {
            markedPendingCount = storage.markLcMessagePending(count);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while mark LC Message as pending");
        }

        return markedPendingCount;
    }

    @Override
    public void addSessionHandler(ErrorInfo error) {
        // Sync callback: if a reporting sync fails, filesNeedCheck is raised again so the next
        // disconnect() repeats the report; a successful sync just clears the flags.
        if (!error.isSuccess()) {
            if (reportPending) {
                filesNeedCheck = true;
            }
        }
        reportPending = false;
        syncInProgress = false;
        eventNotifier.notifyBackendSynchronizeDone(error);
    }

    /**
     * Runs from logEvent when storage is ready and the stored flag is set. It pushes the plugin's
     * interfaces and the OS type to storage, reloads all state, then uploads a device-info record
     * marked as updated.
     */
    private void completeSetup() throws SdkRequestException {

        storeInterfaces(getFileStore());
        setOsType(CredentialList.ANDROID);
        restoreState();
        configurePluginKey();

        // getKeyStore reads the device-info manager's current record, which is then marked updated
        // so it gets sent.
        DeviceInfoRecord info = getKeyStore();
        info.setUpdated(true);
        sendDeviceInfos(info);
    }

    /**
     * Loads the persisted registration into memory when the stored flag is set; otherwise it
     * resets to the unregistered state (storageReady false, empty client id).
     */
    private void restoreState() throws SdkRequestException {
        if (isStored()) {
            storageReady = true;
            clientId = getStoredClientId();
            loadSettings();
            loadFilesFromStorage();
            try {
                // Reloads the LC message counter from storage so numbering continues after a
                // restart.
                lcMessageManager.reloadCount();
            } catch (LcMessageException e) {
                throw new SdkRequestException(e.getError(), "Error while setting lc Message counter");
            }
            configurePluginKey();
            // checkMetaData can set filesNeedCheck; checkFiles may re-enable files the plugin
            // lacks. Both rely on the files loaded just above.
            checkMetaData();
            checkFiles();
        } else {
            storageReady = false;
            clientId = "";
        }
    }

    // Production backend hosts use the API certificates, all other hosts the test certificates
    private Certificate[] loadCertificates() {
        // Stays false when the base URL cannot be parsed, so a bad or missing URL leads to the
        // test certificates.
        boolean productionServer = false;
        try {
            URL url = new URL(backend.getBaseUrl());
            // The pattern ignores case and needs the host to end in api, developer or www followed
            // by the service domain, with any number of leading labels and an optional final dot.
            productionServer = Pattern.matches("(?i)^(.+?\\.)*(api|developer|www)\\.sdkservice\\.example\\.?$",
                    url.getHost());
        } catch (Exception e) {
            // not a valid url
        }
        Certificate[] certificates;
        try {

            if (productionServer) {
                certificates = storage.loadApiCertificates();
            } else {
                certificates = storage.loadTestCertificates();
            }

        } catch (ModelException e) {
            // A storage failure leaves an empty array rather than an exception, and that array
            // goes on to setCertificateValidation.
            certificates = new Certificate[0];
        }
        return certificates;
    }

    /**
     * Replaces the whole local registration: cleanUp wipes files, interfaces and storage, then
     * every value is written again and the stored flag is set before restoreState reloads it all
     * into memory.
     */
    private void storeRegistrationData(long backendId, String id, String pushToken, PushProvider deviceInfo, CardInfo interfaces, String secretKey) throws SdkRequestException {
        cleanUp();
        clearDeviceInfo();
        storeMobileAppId(backendId);
        storeClientId(id);
        setPushToken(pushToken);
        setPushTokenRecord(deviceInfo);
        storeData(secretKey);
        storeInterfaces(interfaces);
        setStoredFlag(true);
        setOsType(CredentialList.ANDROID);
        ChannelSlot state;
        try {
            // The security category is read after the wipe; if it cannot be read, UNKNOWN is
            // stored so the value is defined.
            state = storage.loadSecurityCategory();
        } catch (Exception e) {
            state = ChannelSlot.UNKNOWN;
        }
        storeSecurityCategory(state);
        // Because the stored flag was set just above, this takes the loading branch and fills
        // clientId, mobileAppId, files and counters.
        restoreState();
        configurePluginKey();
    }

    /**
     * Best-effort upload used during start-up; any failure is dropped so initialisation goes on.
     */
    private void sendDeviceInfo() {
        try {
            DeviceInfoRecord info = getKeyStore();
            info.setUpdated(true);
            sendDeviceInfos(info);
        } catch (Exception e) {
        }
    }

    @Override
    public JSONArray fetchJsonData() throws SdkRequestException {
        JSONArray jsonArray;

        try {
            jsonArray = lcMessageManager.takeAll();
        } catch (LcMessageException e) {
            throw new SdkRequestException(e.getError(), "Error while fetch pending Lc Messages");
        }

        return jsonArray;
    }

    @Override
    public void storeCredential(Credential file) throws SdkRequestException {
        try {
            fileManager.activateFile(file);
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while activate file " + file, e);
        }
    }

    @Override
    public boolean checkAccess(long file, IdMode mode, InterfaceKind interfaces) throws SdkRequestException {
        boolean purseEnabled = false;
        try {
            purseEnabled = pluginManager.verifyFile(file, mode, interfaces);
        } catch (CardException e) {
            throw new SdkRequestException(e.getError(), "Error while deactivate the interface", e);
        }

        return purseEnabled;
    }

    @Override
    public void startSession(ErrorInfo error, UUID identifier, InterfaceKind interfaces) {
        eventNotifier.notifyReaderConnectFailed(error, identifier, interfaces);
    }

    @Override
    public void sendCommand(DataBlock message, InterfaceKind interfaces) {
        eventNotifier.notifyReaderLcMessagePolling(message, interfaces);
    }

    @Override
    public List listCredentials() throws SdkRequestException {
        List files;

        try {
            files = fileManager.getFileInfos();
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while getting file info");
        }

        return files;
    }

    @Override
    public void notifyListener(InterfaceKind message, ByteSource interfaces) {
        eventNotifier.notifyReaderFoundReport(interfaces);
    }

    @Override
    public void scheduleTransfer(FileTransferEvent name, Credential file, InterfaceKind message, long transferred, long total) {
        eventNotifier.notifyReaderReadNeonSubFile(name, file, message, transferred, total);
    }

    @Override
    public void scheduleUpdate(Credential file, InterfaceKind interfaces, long transferred, long total) {
        eventNotifier.notifyReaderWriteNeonFile(file, interfaces, transferred, total);
    }

    @Override
    public String getVersionString() throws SdkRequestException {
        String result = null;

        // Returns the user name from the current registration; after finish or cancel it is null
        // and the call fails.
        if (pendingRegistration != null) {
            result = pendingRegistration;
        } else {
            ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "No pending registration found");
            throw new SdkRequestException(error, "No pending registration found");
        }

        return result;
    }

    @Override
    public void reportProgress(UUID id, long count, int interfaces, InterfaceKind interfaceKind) {
        eventNotifier.notifyReaderConnectedByProjectId(id, count, interfaces, interfaceKind);
    }

    @Override
    public String getStatusString() throws SdkRequestException {
        String statusText;

        try {
            statusText = storage.loadStatusString();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieving device infos", e);
        }

        return statusText;
    }

    public void sendDeviceInfoRecord() throws SdkRequestException {
        DeviceInfoRecord info = getKeyStore();
        sendDeviceInfos(info);
    }

    @Override
    public void revokeAccess(long id, IdMode file, InterfaceKind interfaces) {
        eventNotifier.notifyRfInterfaceActivated(id, file, interfaces);
    }

    // Flags a file check when a file reported by the plugin is unknown locally
    public void checkMetaData() throws SdkRequestException {
        try {
            // Asks the plugin for its file keys and looks each one up locally; the first key with
            // no local file stops the loop.
            ArrayList files = pluginManager.listFiles();
            for (int i = 0; i < files.size(); ++i) {
                try {
                    fileManager.findByFileNameKey((ApduBuffer) files.get(i));
                } catch (FileException e) {
                    // A single unknown file is enough to schedule a file check at the next sync.
                    filesNeedCheck = true;
                    break;
                }
            }

        } catch (CardException e) {
            throw new SdkRequestException(e.getError(), "Error while checking meta data ", e);
        } catch (Exception e) {
            ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error", e);
            throw new SdkRequestException(error, "Error while checking meta data", e);
        }
    }

    @Override
    public void cancelUpdate(Credential file, InterfaceKind kind, long id, long count) {
        eventNotifier.notifyReaderReadNeonFile(file, kind, id, count);
    }


    // Re-enables deployed files that the plugin no longer reports
    public void checkFiles() throws SdkRequestException {
        try {
            List files = fileManager.getFiles();
            for (int i = 0; i < files.size(); ++i) {

                Credential credential = (Credential) files.get(i);
                // Only deployed files with a file id are probed; the plugin holds no LC file for
                // the others, and files that are not deployed are left as they are.
                if (!credential.isDeployed() || !credential.hasFileName()) {
                    continue;
                }
                // Builds the probe from the file name and key in the credential's definition.
                ApduBuffer request = new ApduBuffer(credential.getDefinition().getFileName(), credential.getDefinition().getFileNameKey());
                boolean absent = true;
                try {
                    // A response that is not successful counts as absent, as does a FILE_NOT_FOUND
                    // error, since absent starts as true.
                    absent = !pluginManager.exchangeCommand(request).isSuccessful();
                } catch (CardException e) {
                    // Any other card error ends the whole check and is wrapped into an
                    // SdkRequestException by the outer handler.
                    if (e.getError().getDetail().getCode() != InterfaceStatus.FILE_NOT_FOUND.getCode()) {
                        throw new CardException(e.getError());
                    }
                }
                if (absent) {
                    fileManager.enableFile(credential);
                }
            }
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while checking files ", e);
        } catch (CardException e) {
            throw new SdkRequestException(e.getError(), "Error while checking files ", e);
        } catch (Exception e) {
            ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error", e);
            throw new SdkRequestException(error, "Error while checking files", e);
        }
    }

    @Override
    public void processApdu(byte[] message, ApduCommand2 name, CommandResponse file) throws SdkRequestException {
        try {
            // LCPROJ messages need a target file; other commands may pass null.
            if ((name == ApduCommand2.LCPROJ) && (file == null)) {
                ErrorInfo error = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "Filename must be valid");
                throw new SdkRequestException(error, "Error while store LC message from mobile");
            }
            // Messages from the app are queued with origin MOB and interface UNKNOWN, tagged with
            // the current app id and client id.
            lcMessageManager.enqueue(MessageOrigin.MOB, name, file, mobileAppId, getDeviceId(), InterfaceKind.UNKNOWN, message);
        } catch (LcMessageException e) {
            throw new SdkRequestException(e.getError(), "Error while store LC message from mobile");
        }
    }

    @Override
    public synchronized void logEvent(long mobileAppId, String backendUrl, String apiKey, String pluginKey) throws SdkRequestException {
        try {
            // First call only: creates the plugin and storage, applies the stored security
            // category, sends the SDK version to the plugin and restores persisted state.
            if (!sdkInitialized) {
                pluginManager = new LcInterfaceImpl(appContext);
                pluginManager.setListener(this);
                // The plugin receives this controller as its listener before disconnect() is
                // called on it.
                pluginManager.disconnect();

                storage = new Storage(appContext, this);
                storage.initialize();
                ChannelSlot state = storage.loadSecurityCategory();
                pluginManager.applySettings(state);
                configurePlugin();

                restoreState();
            }
            // Runs on every call, so a repeated logEvent resets the plugin and picks up a new URL
            // or new keys.
            pluginManager.reset();
            configureBackend(backendUrl, apiKey, pluginKey);

            if (!sdkInitialized) {
                if (storage.isStorageReady()) {
                    // When storage is ready, the passed id is saved as registration id, and setup
                    // finishes only if a registration is already stored.
                    storage.storeRegistrationId(mobileAppId);
                    if (isStored()) {
                        completeSetup();
                    }
                } else {

                    // storeMobileAppId writes only while isRunning() is false, so on this path it
                    // normally takes effect; the device-info branch below then runs only when it
                    // is true.
                    storeMobileAppId(mobileAppId);

                    if (isRunning()) {
                        if (storage.isRegistered()) {
                            sendDeviceInfo();
                        } else {
                            sendDeviceInfoRecord();
                        }
                    }
                }
            }

            // Kept for submitRequest, which registers with the id from the latest call.
            registrationId = mobileAppId;
            sdkInitialized = true;
        } catch (CardException | ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    public void clearDeviceInfo() {
        deviceInfoManager.clear();
    }

    @Override
    public void setEnabled(Credential file, boolean enable) throws SdkRequestException {
        try {
            fileManager.setFileActive(file, enable);
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while deactivate file " + file, e);
        }
    }

    public void cleanUp() throws SdkRequestException {
        try {
            // Files and interface activations are reset first, then the in-memory registration,
            // then the plugin and persistent storage.
            fileManager.reset();
            interfaceManager.clearAll();
            storageReady = false;
            clientId = "";
            pluginManager.connect();
            storage.clearStorage();
            // The security category is read back after clearStorage and passed to
            // resetSecurityCategory.
            ChannelSlot state = storage.loadSecurityCategory();
            storage.resetSecurityCategory(state);
        } catch (ModelException | CardException e) {
            throw new SdkRequestException(e.getError(), "Error while clean up", e);
        }
    }

    @Override
    public int getRetryCount() throws SdkRequestException {
        int count;

        try {
            count = storage.removePendingLcMessages();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while remove pending lc messages");
        }

        return count;
    }

    public void configurePlugin() throws SdkRequestException {
        try {
            pluginManager.sendEncryptedData(getSdkVersionBase64());
        } catch (CardException e) {
            throw new SdkRequestException(e.getError(), "Error while configure plugin", e);
        }
    }

    @Override
    public void bindListener(InterfaceKind message, ActivationState interfaces) {
        interfaceManager.updateActivation(message, interfaces);
        eventNotifier.notifyRfInterfaceChanged(message, interfaces);
    }

    public void configurePluginKey() throws SdkRequestException {
        try {
            pluginManager.sendPlainData(getDeviceIdBytes());
        } catch (CardException e) {
            throw new SdkRequestException(e.getError(), "Error while configure plugin", e);
        }
    }

    @Override
    public FileException getConfig() {
        FileException fileException = lastFileError;
        lastFileError = null;

        return fileException;
    }

    @Override
    public void releaseLock(InterfaceKind interfaces) throws SdkRequestException {
        try {
            // Counterpart of openSession: turns mobile-app-id mode back on for the given
            // interfaces.
            interfaceManager.enableAppIdMode(mobileAppId, IdMode.MobileAppIdMode, interfaces);
        } catch (InterfaceException e) {
            throw new SdkRequestException(e.getError(), "Error while activating the interface", e);
        }
    }

    public byte[] getDeviceIdBytes() throws SdkRequestException {
        byte[] deviceId;

        try {
            // The stored string from storage is converted to bytes; configurePluginKey sends these
            // bytes to the plugin.
            deviceId = ErrorFactory.toBytes(getStoredData());
        } catch (SdkRuntimeException e) {
            throw new SdkRequestException(e.getError(), "Error while getting device id");
        }

        return deviceId;
    }

    @Override
    public void deleteCredential(Credential file) throws SdkRequestException {
        try {
            storage.storeFile(file);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while storing file " + file, e);
        }
    }

    public String getStoredData() throws SdkRequestException {
        String data;

        try {
            data = storage.loadStoredData();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieve stored data", e);
        }

        return data;
    }

    @Override
    public void removeListener(StateListener listener) {
        eventNotifier.removeListener(listener);
    }

    public String getStoredClientId() throws SdkRequestException {
        String clientId;

        try {
            clientId = storage.loadClientId();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieve stored data", e);
        }
        return clientId;
    }

    @Override
    public ArrayList listFiles() throws SdkRequestException {
        ArrayList files;

        try {
            files = storage.loadFiles();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while loading files from storage", e);
        }

        return files;
    }

    public boolean isStored() throws SdkRequestException {
        boolean stored;

        try {
            stored = storage.loadStoredFlag();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieve stored data", e);
        }

        return stored;
    }

    @Override
    public void markPending(Credential subFile) {
        eventNotifier.notifyBackendNeonFileChanged(subFile);
    }

    public void storeMobileAppId(long id) throws SdkRequestException {
        try {
            // While a registration is stored, the existing id is kept and the call does nothing.
            if (!isRunning()) {
                storage.storeMobileAppId(id);
                mobileAppId = id;
            }
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error storing mobile app id", e);
        }
    }

    @Override
    public void writeData(byte[] data, DataBlock type, InterfaceKind interfaces) {
        eventNotifier.notifyReaderLcMessage(data, type, interfaces);
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) {
        eventNotifier.addBackendListener(listener);
    }

    public void setOsType(CredentialList interfaces) throws SdkRequestException {
        try {
            storage.storeOsType(interfaces);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while setting OsType to storage", e);
        }
    }

    @Override
    public CredentialList getDeviceInfo() throws SdkRequestException {
        CredentialList interfaces;

        try {
            interfaces = storage.loadOsType();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while getting OsType from storage", e);
        }

        return interfaces;
    }

    public void setPushTokenRecord(PushProvider token) throws SdkRequestException {
        try {
            storage.storePushProvider(token);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while setting push token", e);
        }
    }

    @Override
    public boolean isLocked(InterfaceKind interfaces) throws SdkRequestException {
        boolean loading = false;
        try {
            loading = interfaceManager.isActive(interfaces);
        } catch (InterfaceException e) {
            throw new SdkRequestException(e.getError(), "Error while check if the interface is activated", e);
        }

        return loading;
    }

    public void storeInterfaces(CardInfo interfaces) throws SdkRequestException {
        try {
            storage.storeInterfaces(interfaces);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while store supported rf Interfaces", e);
        }
    }

    @Override
    public void activateCredential(Credential file) throws SdkRequestException {
        try {
            storage.removeFile(file);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while removing file " + file, e);
        }
    }

    public void storeSecurityCategory(ChannelSlot state) throws SdkRequestException {
        try {
            storage.storeSecurityCategory(state);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error getting security category", e);
        }
    }

    @Override
    public Credential createCredential(CredentialSpec definition) throws SdkRequestException {
        Credential file;

        try {
            file = fileManager.findByDefinition(definition);
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error getting file with file definition id " + definition, e);
        }

        return file;
    }

    public void configureBackend(String backendUrl, String apiKey, String pluginKey) throws SdkRequestException {
        try {
            backend.setApiKey(pluginKey);
            Certificate[] certs = loadCertificates();
            backend.setCertificateValidation(certValidationEnabled, certs);
            backend.setBaseUrl(backendUrl);
            backend.setAppId(apiKey);
        } catch (BackendException e) {
            throw new SdkRequestException(e.getError(), "Error while configure backend", e);
        }
    }

    @Override
    public void cancelSession(UUID identifier, InterfaceKind interfaces) {
        eventNotifier.notifyReaderDisconnected(identifier, interfaces);
    }

    public byte[] getSdkVersionBase64() throws SdkRequestException {
        byte[] data;

        try {
            data = ErrorFactory.toBase64(getLastMessage());
        } catch (SdkRuntimeException e) {
            throw new SdkRequestException(e.getError(), "Error while converting sdk version to base64", e);
        }

        return data;
    }

    @Override
    public void readData(byte[] message, InterfaceKind interfaceKind, CommandResponse file) throws SdkRequestException {
        try {
            // Reader messages are always queued as HOST-origin LCPROJ entries with the caller's
            // interface kind.
            lcMessageManager.enqueue(MessageOrigin.HOST, ApduCommand2.LCPROJ, file, mobileAppId, getDeviceId(), interfaceKind, message);
        } catch (LcMessageException e) {
            throw new SdkRequestException(e.getError(), "Error while store LC message from reader");
        }
    }

    // Sends at once unless a device info upload is already running
    public void sendDeviceInfos(DeviceInfoRecord info) throws SdkRequestException {

        info.isChanged();

        // The record is handed to the manager first, so it is kept even when the upload is
        // postponed.
        deviceInfoManager.storeRecord(info);
        // An upload is already waiting for its reply; handleSession flushes again once that reply
        // arrives.
        if (deviceInfoPending) {
            return;
        }

        try {
            deviceInfoManager.flush();
        } catch (DeviceInfoException e) {
            throw new SdkRequestException(e.getError(), "Error while send device infos to backend");
        }
    }

    @Override
    public String getLastMessage() {
        // This value is sent to the backend as the SDK version in start() and, Base64-encoded, to
        // the plugin in configurePlugin.
        return "3.0.5.0";
    }

    public void setStoredFlag(boolean checkPerformed) throws SdkRequestException {

        try {
            storage.storeStoredFlag(checkPerformed);
            // The memory flag changes only after storage accepted the write, so both stay in step.
            storageReady = checkPerformed;
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while setting stored data", e);
        }
    }

    @Override
    public void addDeviceListener(DeviceListener listener) {
        eventNotifier.addLcMessageListener(listener);
    }

    public void notifyStateChanged() {
        eventNotifier.notifyBackendSynchronizeStart();
    }

    @Override
    public CardInfo getFileStore() throws SdkRequestException {
        CardInfo interfaces;

        try {
            interfaces = pluginManager.getCardInfo();
        } catch (CardException e) {
            throw new SdkRequestException(e.getError(), "Error while the supported interfaces from plugin", e);
        }

        return interfaces;
    }

    @Override
    public boolean isReady(InterfaceKind interfaces) throws SdkRequestException {
        boolean serializing = false;
        try {
            serializing = interfaceManager.isReady(interfaces);
        } catch (InterfaceException e) {
            throw new SdkRequestException(e.getError(), "Error while check if the interface is enabled", e);
        }

        return serializing;
    }

    public void storeData(String key) throws SdkRequestException {
        try {
            storage.storeData(key);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public void suspendCredential(Credential file) throws SdkRequestException {
        try {
            pluginManager.configure(file);
        } catch (CardException e) {
            throw new SdkRequestException(e.getError(), "Error while setting file state " + file, e);
        }
    }

    public void loadFilesFromStorage() throws SdkRequestException {
        try {
            fileManager.reloadFiles();
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while loading files from storage", e);
        }
    }

    @Override
    public Credential resolveCredential(ApduBuffer fileName) throws SdkRequestException {
        Credential file;

        try {
            file = fileManager.findByFileNameKey(fileName);
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error getting file with filename " + fileName, e);
        }

        return file;
    }

    @Override
    public synchronized boolean isConnected() {
        return sdkInitialized;
    }

    public void storeClientId(String id) throws SdkRequestException {

        try {
            // The in-memory client id changes even if the storage write then fails.
            clientId = id;
            storage.storeClientId(id);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public void disconnect() {
        try {

            try {
                // Queued device info is flushed first on every call, even when a sync is already
                // running; flush errors are ignored.
                deviceInfoManager.flush();
            } catch (DeviceInfoException e) {
            }

            // Only one sync at a time; a second call while one runs does nothing more.
            if (syncInProgress) {
                return;
            }
            // A pending file check is turned into a reporting sync and cleared, so it is requested
            // once.
            if (filesNeedCheck) {
                reportPending = true;
                filesNeedCheck = false;
            }
            syncInProgress = true;
            // syncInProgress is set before this call; if it throws, addSessionHandler below resets
            // the flags and reports the error.
            backend.setReporting(reportPending);
            notifyStateChanged();
        } catch (BackendException e) {
            addSessionHandler(e.getError());
        }
    }

    @Override
    public void applySettings(DataPayload file) throws SdkRequestException {
        try {
            storage.storeLcMessage(file);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while store LC Message");
        }
    }

    public void loadSettings() throws SdkRequestException {
        try {
            mobileAppId = storage.loadMobileAppId();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while loading settings from storage", e);
        }
    }

    @Override
    public void encryptData(byte[] file, DataBlock rank, InterfaceKind interfaces) throws SdkRequestException {
        ErrorInfo error;
        try {
            pluginManager.readFileAsync(file, rank, interfaces);
        } catch (CardException e) {
            // A full LC message queue keeps its own error so callers can tell it apart; every
            // other card error becomes a GENERAL_ERROR.
            if (InterfaceStatus.LC_MESSAGE_QUEUE_FULL.getCode() == e.getError().getDetail().getCode()) {
                error = e.getError();
            } else {
                error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while sending message", e);
            }
            throw new SdkRequestException(error, "Error while sending message", e);
        }
    }

    @Override
    public void removeCredential(Credential file) {
        interfaceManager.refreshProjectState(file);
    }

    public void setPushToken(String key) throws SdkRequestException {

        try {
            storage.storePushToken(key);
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while setting push token", e);
        }
    }

    @Override
    public void grantAccess(long id, IdMode file, InterfaceKind interfaces) {
        eventNotifier.notifyRfInterfaceDeactivated(id, file, interfaces);
    }

    @Override
    public JSONArray getJsonStatus() throws SdkRequestException {
        JSONArray jsonArray;

        try {
            jsonArray = storage.loadPendingLcMessages();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while fetch pending LC Message");
        }

        return jsonArray;
    }

    @Override
    public List listByFilter(CredentialFilter mode) throws SdkRequestException {
        List files;

        try {
            files = fileManager.getFilesByState(mode);
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while getting files", e);
        }

        return files;
    }

    @Override
    public List listCredentialsPage() throws SdkRequestException {
        List files;
        try {
            files = fileManager.getActiveFiles();
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while getting files", e);
        }

        return files;
    }

    @Override
    public String getSerialNumber() throws SdkRequestException {
        String version;

        try {
            version = storage.loadSdkVersion();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while getting the SDK version from storage", e);
        }

        return version;
    }

    @Override
    public void clearCache() {
        // Gives back the permit taken by reset(); releasing without a matching acquire adds a
        // permit to the semaphore.
        operationLock.release();
    }


    @Override
    public void reset() throws SdkRequestException {
        try {
            // Waits up to 5000 ms for the single permit. A timeout and an interrupt both end as a
            // GENERAL_ERROR SdkRequestException, because the outer catch also wraps the exception
            // thrown here.
            if (!operationLock.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error");
                throw new SdkRequestException(error, "Error while acquire lock for plugin operation ");
            }
        } catch (Exception e) {
            ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error", e);
            throw new SdkRequestException(error, "Error while acquire lock for plugin operation ", e);
        }
    }

    @Override
    public void storeKey(DeviceInfoRecord info) throws SdkRequestException {
        // Set before the send, so records stored meanwhile are only queued until handleSession
        // gets the reply.
        deviceInfoPending = true;
        try {
            backend.sendDeviceInfo(info);
        } catch (BackendException e) {
            throw new SdkRequestException(e.getError(), "Error while send device infos to backend");
        }
    }

    @Override
    public Credential createFromData(CommandResponse file) throws SdkRequestException {
        Credential finalFile;

        try {
            finalFile = fileManager.findByFileName(file);
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while getting file " + file, e);
        }

        return finalFile;
    }

    @Override
    public DeviceInfoRecord getKeyInfo() throws SdkRequestException {
        DeviceInfoRecord info;

        try {
            info = deviceInfoManager.getPending();
        } catch (DeviceInfoException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieving device infos", e);
        }

        return info;
    }

    @Override
    public void addErrorListener(ErrorListener listener) {
        eventNotifier.addNeonFileListener(listener);
    }

    @Override
    public void notifySession(ErrorInfo error) {
        eventNotifier.notifyBackendRegistrationFinished(error);
    }

    @Override
    public void start() throws SdkRequestException {
        try {
            // Each manager gets this controller as its callback target; this must run before
            // logEvent or any other method that uses them.
            eventNotifier = new EventDispatcher(this);
            fileManager = new FileManager(this);
            interfaceManager = new TransportActivationManager(this);
            deviceInfoManager = new DeviceInfoManager(this);
            lcMessageManager = new BackendQueue(this);
            backend = new BackendImpl();
            // The backend calls back into this controller with registration, sync and device-info
            // results.
            backend.setController(this);
            backend.setSdkVersion(getLastMessage());
        } catch (BackendException e) {
            throw new SdkRequestException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public void reportResult(UUID id, long count, int interfaces, InterfaceKind interfaceKind) {
        eventNotifier.notifyReaderConnectedByMobileAppId(id, count, interfaces, interfaceKind);
    }

    @Override
    public ChannelSlot getStateMachine() {
        return storage.loadSecurityCategory();
    }

    @Override
    public void closeSession(InterfaceKind message) {

        // The current LC queue size goes into the added-message event.
        int size = getState();
        eventNotifier.notifyReaderAddedLcMessage(size, message);
    }

    @Override
    public String getStatusCode() throws SdkRequestException {
        String serialNumber;

        try {
            serialNumber = storage.loadSerialNumber();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieving device infos", e);
        }

        return serialNumber;
    }

    @Override
    public int getTimeout() throws SdkRequestException {
        int id;

        try {
            id = storage.loadLcMessageCounter();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieve lc message counter");
        }

        return id;
    }

    @Override
    public void stop() throws SdkRequestException {
        try {
            lcMessageManager.acknowledgeSent();
        } catch (LcMessageException e) {
            throw new SdkRequestException(e.getError(), "Error while remove pending Lc Messages");
        }
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        eventNotifier.addReaderListener(listener);
    }

    @Override
    public void sendBytes(byte[] bytes, InterfaceKind interfaces) {
        eventNotifier.notifyReaderPasswordRequest(bytes, interfaces);
    }

    @Override
    public ChannelSlot getSettingsState() throws SdkRequestException {
        ChannelSlot state;

        try {
            state = storage.getSecurityCategory();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error getting security category", e);
        }

        return state;
    }

    @Override
    public int getState() {
        return lcMessageManager.size();
    }

    @Override
    public void submitRequest(String cert, String id, PushProvider type, Notification2 kind) {

        try {
            // The interfaces, push token and provider are kept here because updateToken writes
            // them to storage only after the backend confirms.
            registrationInterfaces = getFileStore();
            registrationPushToken = id;
            registrationDeviceInfo = type;
            backend.register(registrationId, id, type, cert, registrationInterfaces, kind);
        } catch (SdkRequestException | BackendException e) {
            // If the plugin or backend fails, the registration is dropped and reported through the
            // initialisation event.
            removeSessionHandler(e.getError());
        }
    }

    // Applies the acknowledged device info to storage, or requeues it on failure
    @Override
    public void handleSession(ErrorInfo error) {
        try {
            // A reply with no record in flight is ignored.
            DeviceInfoRecord pending = deviceInfoManager.takePending();
            if (pending == null) {
                return;
            }
            if (error.isSuccess()) {
                // On success an existing registration's stored device info is cleared, and the
                // merged values are written back below.
                if (storage.isRegistered()) {
                    storage.clearDeviceInfo();
                }
                // Merges the manager's pending record with the one just acknowledged; only a
                // changed result is written.
                DeviceInfoRecord info = DeviceInfoRecord.merge(getKeyInfo(), pending);
                if (info.isChanged()) {
                    // Each field is stored only if non-null, so fields missing from the merged
                    // record keep their earlier values.
                    if (info.getDeviceId() != null) {
                        storage.storeDeviceId(info.getDeviceId());
                    }
                    if (info.getFirmware() != null) {
                        storage.storeFirmware(info.getFirmware());
                    }
                    if (info.getModel() != null) {
                        storage.storeModel(info.getModel());
                    }
                    if (info.getRegion() != null) {
                        storage.storeRegion(info.getRegion());
                    }
                    if (info.getPushProvider() != null) {
                        storage.storePushProvider(info.getPushProvider());
                    }
                    if (info.getPushToken() != null) {
                        storage.storePushToken(info.getPushToken());
                    }
                    if (info.getInterfaces() != null) {
                        storage.storeInterfaces(info.getInterfaces());
                    }
                    if (info.getOsType() != null) {
                        storage.storeOsType(info.getOsType());
                    }
                    if (info.getSecurityCategory() != null) {
                        storage.storeSecurityCategory(info.getSecurityCategory());
                    }
                }
                // Cleared before flushing, so the next queued record is not held back by the check
                // in sendDeviceInfos.
                deviceInfoPending = false;
                deviceInfoManager.flush();
            } else {
                // On failure the record goes back into the manager's queue and is sent again at
                // the next flush, for example from disconnect().
                deviceInfoManager.requeueRecord(pending);
            }
        } catch (DeviceInfoException | ModelException | SdkRequestException e) {
        } finally {
            // Cleared on every path, including errors, so a failed reply does not block later
            // uploads.
            deviceInfoPending = false;
        }
    }

    @Override
    public void addLogListener(LogListener listener) {
        eventNotifier.addRfInterfaceListener(listener);
    }

    @Override
    public String getVersion() throws SdkRequestException {
        String svn;

        try {
            svn = storage.loadDeviceVersion();
        } catch (ModelException e) {
            throw new SdkRequestException(e.getError(), "Error while retrieving device infos", e);
        }

        return svn;
    }

    @Override
    public void scheduleDelete(FileTransferEvent name, Credential file, InterfaceKind message, long transferred, long total) {
        eventNotifier.notifyReaderWriteNeonSubFile(name, file, message, transferred, total);
    }

    @Override
    public void configureCredential(Credential file, CredentialConfig state, boolean update) throws SdkRequestException {
        try {
            fileManager.setDefaultFile(file, state, update);
        } catch (FileException e) {
            throw new SdkRequestException(e.getError(), "Error while setting file default mode to file " + file, e);
        }
    }

    @Override
    public boolean isRunning() {
        // Reflects the stored flag last loaded or written; it does not query storage.
        return storageReady;
    }

}
