package com.telmerex.mobile.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.telmerex.backend.TelmerexBackend;

import com.telmerex.mobile.sdk.api.TelmerexSdk;
import com.telmerex.mobile.sdk.api.exception.TelmerexSdkException;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.DefaultMode;
import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NotificationType;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.PropertyInfo;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.convert.NeonFile;
import com.telmerex.mobile.sdk.convert.StatusMapper;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.session.Backend;
import com.telmerex.mobile.sdk.store.Storage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK through TelmerexSdkImpl, with the core's storage on Robolectric's SQLite and its backend
 * played by the loopback TelmerexBackend. Until the plugin part is in, the tests of files and LC
 * messages start from a registration stored as the SDK stores one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelmerexSdkImplTest {
    private static final long EXPIRY = 1767225600000L;
    private static final String USER = "alice@example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    private TelmerexBackend backend;

    @Before
    public void freshProcess() throws Exception {
        backend = TelmerexBackend.start();
        // The SDK and its databases are process-wide singletons; each test starts a new process.
        for (String name : new String[]{"instance", "appContext"}) {
            setStatic(TelmerexSdkImpl.class, name, null);
        }
        for (String name : new String[]{"firstInstance", "secondInstance", "thirdInstance"}) {
            setStatic(DatabaseHelper.class, name, null);
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What a registration leaves in storage, with a file to remove and one to add. */
    private void storeRegistration() throws Exception {
        Storage storage = new Storage(app, null);
        storage.initialize();
        storage.storeMobileAppId(7);
        storage.storeClientId("instance-1");
        storage.storeData("registration-key");
        storage.storePushToken("push-token");
        storage.storeStoredFlag(true);
        storage.storeFile(Credential.fromJson(new JSONObject("{defaultName: 'door-A', expiry: " + EXPIRY
                + ", state: 'request_remove', projectId: 5, projectKey: 'P5', targetPlugin: 'PL1', activated: true,"
                + " properties: [{key: 'displayName', type: 'stringValue', value: 'Door A'},"
                + " {name: 'floor', type: 'longValue', value: 3}]}")));
        storage.storeFile(Credential.fromJson(new JSONObject("{defaultName: 'door-B', expiry: " + EXPIRY
                + ", state: 'available', activated: true}")));
    }

    private TelmerexSdk startedSdk() throws Exception {
        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(app);
        sdk.updateDeviceInfo(7, backend.url(), "api-key", "plugin-key");
        pinBackend(sdk);
        return sdk;
    }

    /** The SDK pins the certificates of its own backend; the loopback backend's is pinned the same way. */
    private void pinBackend(TelmerexSdk sdk) throws Exception {
        Backend client = (Backend) field(field(sdk, "engine"), "backend");
        client.setCertificateValidation(true, new Certificate[]{backend.certificate()});
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The next event a listener was told; the main looper runs meanwhile (the HTTP answers arrive there). */
    private static String next(BlockingQueue<String> events) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        fail("no event");
        return null;
    }

    /** A started SDK registered with the backend through sendPushToken and registerToken. */
    private TelmerexSdk registeredSdk(BlockingQueue<String> events) throws Exception {
        TelmerexSdk sdk = startedSdk();
        sdk.addRegistrationListener(recorder(events));
        sdk.sendPushToken(USER, NotificationType.EMAIL, "push-token", PushType.FCM);
        assertTrue(next(events).contains("registration TELMEREX Mobile SDK status, status: OK"));
        sdk.registerToken(backend.pinSentTo(USER));
        assertTrue(next(events).contains("registered TELMEREX Mobile SDK status, status: OK"));
        return sdk;
    }

    private static String failure(ThrowingCall call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }

    private static NeonFileInfo handle(final String defaultName) {
        return new NeonFileInfo() {
            public Map<String, PropertyInfo> getProperties() { return null; }
            public String getDefaultName() { return defaultName; }
            public boolean hasFileId() { return false; }
            public boolean hasDefaultName() { return true; }
            public FileState getState() { return null; }
            public long getExpiry() { return EXPIRY; }
            public byte[] getFileId() { return new byte[0]; }
        };
    }

    @Test
    public void getInstanceGivesOneSdkThatUpdateDeviceInfoStarts() throws Exception {
        assertTrue(failure(() -> TelmerexSdkImpl.getInstance(null)).contains("Context is null"));
        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(app);
        assertSame(sdk, TelmerexSdkImpl.getInstance(app));
        assertFalse(sdk.isStarted());
        assertTrue(failure(() -> sdk.getFilesByState(FileState.AVAILABLE)).contains("NOT_STARTED"));

        sdk.updateDeviceInfo(7, backend.url(), "api-key", "plugin-key");
        assertTrue(sdk.isStarted());
        assertFalse(sdk.isRegistered());
        assertTrue(sdk.getFilesByState(FileState.AVAILABLE).isEmpty());
        assertTrue(failure(() -> sdk.sendLcMessageToBackend(new byte[1])).contains("SDK_NOT_REGISTERED"));
    }

    @Test
    public void aRemovedListenerIsToldNothing() throws Exception {
        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(app);
        BlockingQueue<String> kept = new LinkedBlockingQueue<>();
        BlockingQueue<String> removed = new LinkedBlockingQueue<>();
        sdk.addRegistrationListener(recorder(kept));
        ConnectionListener listener = recorder(removed);
        sdk.addRegistrationListener(listener);
        assertTrue(failure(() -> sdk.addRegistrationListener(null)).contains("Listener is not valid"));

        sdk.stop();
        assertTrue(kept.poll(5, TimeUnit.SECONDS).contains("NOT_STARTED"));
        assertTrue(removed.poll(5, TimeUnit.SECONDS).contains("SYNCHRONIZE_WITH_BACKEND_FAILED"));

        sdk.removeListener(listener);
        sdk.stop();
        assertNotNull(kept.poll(5, TimeUnit.SECONDS));
        assertNull(removed.poll(200, TimeUnit.MILLISECONDS));
    }

    private static ConnectionListener recorder(final BlockingQueue<String> events) {
        return new ConnectionListener() {
            public void backendSynchronizeDoneEvent(ApiError status) { events.add("sync done " + status); }
            public void backendSynchronizeStartEvent() { events.add("sync start"); }
            public void backendRegistrationInitializedEvent(ApiError status) { events.add("registration " + status); }
            public void backendRegistrationFinishedEvent(ApiError status) { events.add("registered " + status); }
        };
    }

    @Test
    public void registerTokenWithThePinTheBackendSentRegistersTheDevice() throws Exception {
        TelmerexSdk sdk = startedSdk();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        sdk.addRegistrationListener(recorder(events));
        sdk.sendPushToken(USER, NotificationType.SMS, "push-token", PushType.GCM);
        assertTrue(next(events).contains("registration TELMEREX Mobile SDK status, status: OK"));
        String pin = backend.pinSentTo(USER);

        sdk.registerToken(pin.equals("000000") ? "000001" : "000000");
        String refused = next(events);
        assertTrue(refused, refused.startsWith("registered") && refused.contains("BACKEND_ERROR")
                && refused.contains(String.valueOf(TelmerexBackend.WRONG_TOKEN)) && refused.contains("Wrong registration token"));
        assertFalse(sdk.isRegistered());

        sdk.registerToken(pin);
        assertTrue(next(events).contains("registered TELMEREX Mobile SDK status, status: OK"));
        assertTrue(sdk.isRegistered());
    }

    @Test
    public void stopSynchronisesTheFilesTheBackendDeploys() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TelmerexSdk sdk = registeredSdk(events);
        backend.deploy(USER, "{defaultName: 'door-1', expiry: " + EXPIRY + ", revision: 1, projectId: 5, targetPlugin: 'PL1'}");
        backend.deploy(USER, "{defaultName: 'door-2', expiry: " + EXPIRY + ", revision: 1, projectId: 5, targetPlugin: 'PL1'}");
        assertTrue(sdk.getFilesByState(FileState.DEPLOYED).isEmpty());

        sdk.stop();
        assertEquals("sync start", next(events));
        assertTrue(next(events).contains("sync done TELMEREX Mobile SDK status, status: OK"));
        List deployed = sdk.getFilesByState(FileState.DEPLOYED);
        assertEquals(2, deployed.size());
        assertEquals("door-1", ((NeonFileInfo) deployed.get(0)).getDefaultName());
        assertEquals("door-2", ((NeonFileInfo) deployed.get(1)).getDefaultName());
    }

    @Test
    public void anLcMessageForTheBackendGoesWithTheNextSynchronisation() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TelmerexSdk sdk = registeredSdk(events);
        sdk.sendLcMessageToBackend("to the backend".getBytes());
        assertEquals(1, sdk.getFileCount());
        assertTrue(backend.lcMessagesFrom(USER).isEmpty());

        sdk.stop();
        next(events);
        assertTrue(next(events).contains("sync done TELMEREX Mobile SDK status, status: OK"));
        List<JsonObject> received = backend.lcMessagesFrom(USER);
        assertEquals(1, received.size());
        assertEquals("to the backend", new String(Base64.getDecoder().decode(received.get(0).get("data").getAsString())));
        assertEquals(0, sdk.getFileCount());
    }

    @Test
    public void aBackendThatIsDownTakesTheHttpErrorPaths() throws Exception {
        TelmerexSdk sdk = startedSdk();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        sdk.addRegistrationListener(recorder(events));

        backend.setDown(true);
        sdk.sendPushToken(USER, NotificationType.EMAIL, "push-token", PushType.FCM);
        String unavailable = next(events);
        assertTrue(unavailable, unavailable.contains("HTTP_ERROR") && unavailable.contains("503"));

        backend.stop();
        sdk.sendPushToken(USER, NotificationType.EMAIL, "push-token", PushType.FCM);
        String unreachable = next(events);
        assertTrue(unreachable, unreachable.contains("BACKEND_COMMUNICATION_ERROR"));
        assertFalse(sdk.isRegistered());
    }

    @Test
    public void filesByStateAreTheActiveStoredFilesInThatState() throws Exception {
        storeRegistration();
        TelmerexSdk sdk = startedSdk();
        assertTrue(sdk.isRegistered());

        List removing = sdk.getFilesByState(FileState.REQUEST_REMOVE);
        assertEquals(1, removing.size());
        NeonFileInfo doorA = (NeonFileInfo) removing.get(0);
        assertEquals("door-A", doorA.getDefaultName());
        assertEquals(EXPIRY, doorA.getExpiry());
        assertEquals(Long.valueOf(3), doorA.getProperties().get("floor").getLongValue());
        assertEquals("Door A", ((NeonFile) doorA).getDisplayName());
        assertEquals("door-B", ((NeonFileInfo) sdk.getFilesByState(FileState.AVAILABLE).get(0)).getDefaultName());
        assertTrue(sdk.getFilesByState(FileState.DEPLOYED).isEmpty());
    }

    @Test
    public void setNeonFileActiveAndSetFileDefaultActOnStoredFilesOnly() throws Exception {
        storeRegistration();
        TelmerexSdk sdk = startedSdk();
        NeonFileInfo doorA = (NeonFileInfo) sdk.getFilesByState(FileState.REQUEST_REMOVE).get(0);

        sdk.setNeonFileActive(doorA, false);
        assertTrue(sdk.getFilesByState(FileState.REQUEST_REMOVE).isEmpty());
        sdk.setNeonFileActive(doorA, true);
        assertEquals(1, sdk.getFilesByState(FileState.REQUEST_REMOVE).size());
        sdk.setFileDefault(doorA, DefaultMode.LC_PROJECT_DEFAULT, true);
        sdk.setFileDefault(doorA, DefaultMode.MOBILE_APP_DEFAULT, false);

        String unknown = failure(() -> sdk.setNeonFileActive(handle("door-Z"), true));
        assertTrue(unknown, unknown.contains("status: GENERAL_ERROR") && unknown.contains("NEON_FILE_NOT_FOUND"));
        assertTrue(failure(() -> sdk.setFileDefault(handle("door-Z"), DefaultMode.LC_PROJECT_DEFAULT, false)).contains("NEON_FILE_NOT_FOUND"));
        String wrongState = failure(() -> sdk.setFileDefault(handle("door-B"), DefaultMode.LC_PROJECT_DEFAULT, true));
        assertTrue(wrongState, wrongState.contains("NEON_FILE_IN_WRONG_STATE"));
        assertTrue(failure(() -> sdk.setNeonFileActive(null, true)).contains("File not valid"));
    }

    @Test
    public void lcMessagesKeepTheirSizeLimitsAndQueueForTheBackend() throws Exception {
        storeRegistration();
        TelmerexSdk sdk = startedSdk();

        String tooLong = failure(() -> sdk.sendLcMessage(new byte[201], LcMessageMode.PLAIN, RfInterface.BLE_CENTRAL));
        assertTrue(tooLong, tooLong.contains("LC_MESSAGE_SEND_FAILED") && tooLong.contains("WRONG_PARAMETER")
                && tooLong.contains("longer than 200 bytes"));
        try {
            sdk.sendLcMessage(new byte[200], LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.NFC_HCE);
        } catch (TelmerexSdkException e) {
            assertFalse(e.getMessage(), e.getMessage().contains("200 bytes"));
        }

        assertEquals(0, sdk.getFileCount());
        sdk.sendLcMessageToBackend(new byte[32768]);
        assertEquals(1, sdk.getFileCount());
        String tooBig = failure(() -> sdk.sendLcMessageToBackend(new byte[32769]));
        assertTrue(tooBig, tooBig.contains("LC_MESSAGE_TO_BACKEND_FAILED") && tooBig.contains("greater than 32768 bytes"));
        assertTrue(failure(() -> sdk.sendLcMessageToBackend(null)).contains("must not be null"));
        assertEquals(1, sdk.getFileCount());
    }

    @Test
    public void storageKeepsRegistrationFilesAndQueueAcrossARestart() throws Exception {
        storeRegistration();
        startedSdk().sendLcMessageToBackend("to the backend".getBytes());

        SdkCore restarted = new SdkCore();
        restarted.attachContext(app);
        restarted.start();
        restarted.logEvent(7, backend.url(), "api-key", "plugin-key");
        assertTrue(restarted.isRunning());
        assertEquals("instance-1", restarted.getDeviceId());
        assertEquals(1, restarted.getState());
        assertEquals(2, restarted.listFiles().size());
        restarted.getErrorText(10);
        JSONObject message = restarted.getJsonStatus().getJSONObject(0);
        assertEquals("MOB LCMOB instance-1", message.getString("origin") + " " + message.getString("type")
                + " " + message.getString("mobileAppInstanceId"));
        assertEquals("to the backend", new String(Base64.getDecoder().decode(message.getString("data"))));
    }

    @Test
    public void errorsReachTheAppByLayer() {
        assertTrue(StatusMapper.toStatus(com.telmerex.mobile.sdk.api.types.ErrorCode.OK, new ErrorInfo()).isOk());
        assertEquals("BACKEND_COMMUNICATION_ERROR", StatusMapper.toStatus(com.telmerex.mobile.sdk.api.types.ErrorCode.GENERAL_ERROR,
                new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR, new ErrorDetail(6, "down"))).getError().getErrorType().name());
        ApiError http = StatusMapper.toStatus(com.telmerex.mobile.sdk.api.types.ErrorCode.GENERAL_ERROR,
                new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_HTTP_ERROR, new ErrorDetail(503, "unavailable")));
        assertEquals("HTTP_ERROR 503", http.getError().getCategory() + " " + http.getError().getErrorCode());
        assertEquals("NEON_FILE_NOT_FOUND", StatusMapper.toStatus(com.telmerex.mobile.sdk.api.types.ErrorCode.GENERAL_ERROR,
                new ErrorInfo(ErrorInfo.ApiErrorType.PLUGIN_ERROR, new ErrorDetail(0x1E, "gone"))).getError().getErrorType().name());
        assertEquals("GENERAL_ERROR", StatusMapper.fromThrowable(com.telmerex.mobile.sdk.api.types.ErrorCode.GENERAL_ERROR,
                new IllegalStateException("boom")).getError().getErrorType().name());
    }
}
