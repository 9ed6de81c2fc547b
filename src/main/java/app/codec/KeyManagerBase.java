/*
 * Implements the MobileKeys operations over two channels: the endpoint server, reached by handing
 * a SimpleTransaction to the readiness checker's start, and the secure element, driven directly
 * with offline APDU scripts. Setup, update and unregistration differ only in the session path and
 * device id they pass to transact. transact reports an error to the callback instead of starting
 * anything when no server URL is set or no device id exists. Key listing, endpoint info,
 * deactivation and reader sessions go to KeyStore, EndpointInfoLoader or the secure element, and a
 * RuntimeException from any of them is rethrown as a MobileKeysException with INTERNAL_ERROR.
 */
package app.codec;

import android.os.AsyncTask;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * The SDK's MobileKeys (MobileKeyManager adds its caches and listeners). Setup, update and
 * unregistration are transactions with the endpoint server (SimpleTransaction on the task queue):
 * the server answers with commands whose APDUs the secure element's SEOS applet runs. Setup
 * registers this device's id with an invitation code; the keys are the applet's ADFs.
 */
public abstract class KeyManagerBase implements MobileKeysImpl {
    private final SeosSecureElement secureElement;
    private final ReadinessChecker readinessChecker;
    private final EventSink eventSink;
    private final DeviceInfo2 host;
    private final KeyStore store;
    private final EndpointInfoLoader endpointInfoLoader;
    private final HttpTransport apiClient;
    private final ReaderActivityHost readerActivityHost;
    private final RetryingCallback readback;
    /**
     * Made once with the manager, so every lease() call returns this same claim.
     */
    private final LeaseClaim lease = new LeaseClaim();

    public KeyManagerBase(SeosSecureElement secureElement, ReadinessChecker readinessChecker, ApiConfiguration apiConfiguration,
            Queue<PendingEntry> actions, EventSink eventSink, DeviceInfo2 host, SdkInfo sdkInfo, TimeSource timeSource,
            KeyStore store, EndpointInfoLoader endpointInfoLoader, HttpTransport apiClient, ReaderActivityHost readerActivityHost) {
        this.secureElement = secureElement;
        this.readinessChecker = readinessChecker;
        this.eventSink = eventSink;
        this.host = host;
        this.store = store;
        this.endpointInfoLoader = endpointInfoLoader;
        this.apiClient = apiClient;
        this.readerActivityHost = readerActivityHost;
        // Readback retries run on AsyncTask's shared thread pool, which is passed as a method
        // reference, so RetryingCallback only receives a function that executes runnables.
        this.readback = new RetryingCallback(AsyncTask.THREAD_POOL_EXECUTOR::execute, sdkInfo, secureElement);
    }

    /** Registers this device under the invitation code; the server's commands personalize the applet. */
    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration) {
        // Setup reuses a stored alias when there is one and otherwise generates and stores a UUID,
        // so a repeated setup keeps the same device id. The alias is read twice.
        String deviceId = host.getStoredAlias() != null ? host.getStoredAlias() : host.generateAndStoreUuid();
        transact(callback, "setup/" + invitationCode, deviceId);
    }

    /** Runs the commands the server has waiting: keys issued, updated or revoked. */
    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        // The stored alias is sent unchanged; if setup never stored one it is null, and transact
        // answers "Endpoint not set up" without contacting the server.
        transact(callback, "update", host.getStoredAlias());
    }

    /** The server answers by uninstalling the applet, and with it the keys. */
    @Override
    public void unregisterEndpoint(MobileKeysCallback callback) {
        transact(callback, "unregister", host.getStoredAlias());
    }

    private void transact(MobileKeysCallback callback, String session, String deviceId) {
        String url = EnvironmentDefaults.endpointUrl();
        if (url == null || deviceId == null) {
            // The error reaches the callback through CallbackResult rather than being thrown. When
            // both the URL and the id are missing, the missing URL is the one reported.
            new CallbackResult(callback, new ApiException(InternalErrorCode.ENDPOINT_ERROR, url == null ? "No endpoint server" : "Endpoint not set up")).notifyListener();
            return;
        }
        // The transaction's URL is the server base combined with the session path ("setup/" plus
        // the code, "update" or "unregister"); the request itself runs inside SimpleTransaction,
        // not here.
        readinessChecker.start(new SimpleTransaction(SeosUtil.combine(url, session), deviceId, host, apiClient, secureElement, callback, eventSink));
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            return store.loadKeys();
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    @Override
    public boolean isEndpointSetupComplete() throws MobileKeysException {
        // Loads the endpoint info again on each call, so a load failure surfaces here as the same
        // MobileKeysException as in getEndpointInfo.
        return getEndpointInfo().isPersonalized();
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        try {
            return endpointInfoLoader.load();
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    /** Deactivates the key's ADF in the applet, so that readers can no longer select it. */
    @Override
    public void deactivateKey(MobileKey mobileKey) throws MobileKeysException {
        ApduResult result;
        try {
            // The script holds one deactivate command built from the key's OID data, so its single
            // response is taken at index 0.
            result = secureElement.executeOfflineScript(new OfflineScript(Collections.singletonList(
                    SeosApduFactory.deactivateAdfCommand(mobileKey.getIdentifier().oid().seosData(), false)))).getResponses().get(0);
        } catch (RuntimeException e) {
            throw failure(e);
        }
        // A refusal by the applet is not wrapped as INTERNAL_ERROR. It is thrown as a
        // StatusWordException that carries the status word, so callers can tell it apart from a
        // failure to reach the element.
        if (!StatusWord.NO_ERROR.equals(result.status())) {
            throw new StatusWordException("Key not deactivated: " + result.status(), result.status());
        }
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        try {
            return secureElement.openReaderSession(secureElement.getAppletAid(), false);
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    @Override
    public void scheduleReadback() {
        readback.requestRetry();
    }

    @Override
    public EventSink getEventSink() {
        return eventSink;
    }

    @Override
    public EventBus getEventBus() {
        return EventBus.getInstance(readerActivityHost.getApplicationContext());
    }

    @Override
    public LeaseClaim lease() {
        return lease;
    }

    /**
     * Keeps the original message and cause, so the underlying exception stays visible to the
     * caller.
     */
    private static MobileKeysException failure(RuntimeException e) {
        return new MobileKeysException(e.getMessage(), MobileKeysApiErrorCode.INTERNAL_ERROR, e, null);
    }
}
