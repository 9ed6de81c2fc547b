/*
 * Drives the SDK end to end through TelmerexSdkImpl on Robolectric, with a loopback backend
 * started before each test and stopped after. freshProcess also resets, by reflection, the static
 * SDK instance, the database helpers and the HCE service state, so each test begins as a new
 * process would; tests that restart call it again midway. A test gets a registered SDK either
 * through sendPushToken and registerToken with the PIN the backend recorded, or by writing a
 * registration into Storage. Listener callbacks become strings collected in blocking queues while
 * the main looper is idled, since HTTP answers and reader events are delivered there.
 */
package com.telmerex.mobile.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.telmerex.backend.TelmerexBackend;

import com.telmerex.mobile.sdk.api.TelmerexSdk;
import com.telmerex.mobile.sdk.api.exception.TelmerexSdkException;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.DeviceListener;
import com.telmerex.mobile.sdk.api.listener.ErrorListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.listener.TransferListener;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.DefaultMode;
import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NotificationType;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.NeonSubFileInfo;
import com.telmerex.mobile.sdk.api.types.LcIdMode;
import com.telmerex.mobile.sdk.api.types.PropertyInfo;
import com.telmerex.mobile.sdk.api.types.ReaderFoundInfo;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfState;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.convert.NeonFile;
import com.telmerex.mobile.sdk.convert.StatusMapper;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.alias.AliasDatabase;
import com.telmerex.mobile.sdk.bridge.CallbackDispatcher;
import com.telmerex.mobile.sdk.bridge.InterfaceManager;
import com.telmerex.mobile.sdk.connection.InterfaceController;
import com.telmerex.mobile.sdk.connection.InterfaceRegistry;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.hce.NfcConnectivity;
import com.telmerex.mobile.sdk.services.nfc.hce.ApduService;
import com.telmerex.mobile.sdk.services.nfc.hce.HceService;
import com.telmerex.mobile.sdk.session.Backend;
import com.telmerex.mobile.sdk.store.Storage;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.storage.DatabaseManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK through TelmerexSdkImpl, with the core's storage on Robolectric's SQLite and its backend
 * played by the loopback TelmerexBackend. The tests of stored files, LC messages and RF interfaces
 * start from a registration stored as the SDK stores one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelmerexSdkImplTest {
    /**
     * The expiry of every file set up here, and the first eight bytes of each Neon file name that
     * door builds.
     */
    private static final long EXPIRY = 1767225600000L;
    /**
     * The account by which the backend keys its PINs, deployments, LC messages and operation
     * results.
     */
    private static final String USER = "alice@example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in freshProcess, so a test that restarts works against a new backend.
     */
    private TelmerexBackend backend;

    @Before
    public void freshProcess() throws Exception {
        // A new loopback backend for every test, stopped again by stopBackend.
        backend = TelmerexBackend.start();
        // The SDK and its databases are process-wide singletons; each test starts a new process.
        for (String name : new String[]{"instance", "appContext"}) {
            // Clearing the instance and the stored context makes the next getInstance build a new
            // SDK.
            setStatic(TelmerexSdkImpl.class, name, null);
        }
        // Drops the DatabaseHelper singletons so the next access opens them again.
        for (String name : new String[]{"firstInstance", "secondInstance", "thirdInstance"}) {
            setStatic(DatabaseHelper.class, name, null);
        }
        // Closes the storage4 helpers before dropping them, so the previous test's connections are
        // released rather than left open.
        for (String name : new String[]{"mainHelper", "primaryHelper", "readOnlyHelper", "secondaryHelper"}) {
            Field helper = com.telmerex.mobile.sdk.storage4.DatabaseHelper.class.getDeclaredField(name);
            helper.setAccessible(true);
            if (helper.get(null) != null) {
                ((com.telmerex.mobile.sdk.storage4.DatabaseHelper) helper.get(null)).close();
            }
            helper.set(null, null);
        }
        // Clears the HCE binding, the running flag and the callback list. Nothing from a previous
        // test is then bound or called when the next reader command arrives.
        setStatic(NfcConnectivity.class, "hceService", null);
        setStatic(NfcConnectivity.class, "serviceBound", false);
        setStatic(ApduService.class, "running", null);
        Field callbacks = HceService.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((List) callbacks.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Sets a static field by name, private or not. getDeclaredField finds only fields declared on
     * that class itself, not inherited ones.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What a registration leaves in storage, with a file to remove and one to add. */
    private void storeRegistration() throws Exception {
        // A Storage opened directly on the app context writes the same storage the SDK reads once
        // it starts.
        Storage storage = new Storage(app, null);
        storage.initialize();
        // App id 7 matches the id updateDeviceInfo passes. With client id, data, push token and
        // the flag stored, the started SDK reports itself registered, as the file-state test
        // checks.
        storage.storeMobileAppId(7);
        storage.storeClientId("instance-1");
        storage.storeData("registration-key");
        storage.storePushToken("push-token");
        storage.storeStoredFlag(true);
        // door-A is in request_remove with two properties: a string displayName and a long floor
        // of 3.
        storage.storeFile(Credential.fromJson(new JSONObject("{defaultName: 'door-A', expiry: " + EXPIRY
                + ", state: 'request_remove', projectId: 5, projectKey: 'P5', targetPlugin: 'PL1', activated: true,"
                + " properties: [{key: 'displayName', type: 'stringValue', value: 'Door A'},"
                + " {name: 'floor', type: 'longValue', value: 3}]}")));
        // door-B is available, with no project and no properties.
        storage.storeFile(Credential.fromJson(new JSONObject("{defaultName: 'door-B', expiry: " + EXPIRY
                + ", state: 'available', activated: true}")));
    }

    private TelmerexSdk startedSdk() throws Exception {
        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(app);
        // Starts the SDK with app id 7 and the loopback URL; isStarted is true afterwards.
        sdk.updateDeviceInfo(7, backend.url(), "api-key", "plugin-key");
        // Pinned once updateDeviceInfo has pointed the SDK at the backend.
        pinBackend(sdk);
        return sdk;
    }

    /** The SDK pins the certificates of its own backend; the loopback backend's is pinned the same way. */
    private void pinBackend(TelmerexSdk sdk) throws Exception {
        // Reads the SDK's private engine field, then that object's backend field, both by
        // reflection.
        Backend client = (Backend) field(field(sdk, "engine"), "backend");
        // Turns certificate validation on, with the loopback backend's certificate as the one
        // accepted.
        client.setCertificateValidation(true, new Certificate[]{backend.certificate()});
    }

    /**
     * Looks only at fields declared on the owner's runtime class, so each field read through it
     * must be declared there and not inherited.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The next event a listener was told; the main looper runs meanwhile (the HTTP answers arrive there). */
    private static String next(BlockingQueue<String> events) throws Exception {
        // Up to 300 rounds, each running the due main-looper tasks and then waiting 20 ms. That is
        // at least six seconds before the test fails.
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
        // Asks the backend to send a PIN for USER. The initialization event follows once the HTTP
        // answer arrives on the main looper.
        sdk.sendPushToken(USER, NotificationType.EMAIL, "push-token", PushType.FCM);
        assertTrue(next(events).contains("registration TELMEREX Mobile SDK status, status: OK"));
        // Sends back the PIN the backend recorded for USER, which completes the registration.
        sdk.registerToken(backend.pinSentTo(USER));
        assertTrue(next(events).contains("registered TELMEREX Mobile SDK status, status: OK"));
        return sdk;
    }

    /**
     * Returns the message of the exception the call throws, and fails the test if it throws none.
     * Errors are not caught.
     */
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

    /**
     * A file handle with only a default name and an expiry, and no file id, so the SDK can match
     * it only by name.
     */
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
        // A null context is refused before any SDK exists.
        assertTrue(failure(() -> TelmerexSdkImpl.getInstance(null)).contains("Context is null"));
        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(app);
        assertSame(sdk, TelmerexSdkImpl.getInstance(app));
        assertFalse(sdk.isStarted());
        // Before updateDeviceInfo, queries fail with NOT_STARTED.
        assertTrue(failure(() -> sdk.getFilesByState(FileState.AVAILABLE)).contains("NOT_STARTED"));

        sdk.updateDeviceInfo(7, backend.url(), "api-key", "plugin-key");
        assertTrue(sdk.isStarted());
        assertFalse(sdk.isRegistered());
        // Once started with no files stored, the list comes back empty rather than as an error.
        assertTrue(sdk.getFilesByState(FileState.AVAILABLE).isEmpty());
        // Sending to the backend needs a registration, which a merely started SDK does not have.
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
        // A null listener is refused.
        assertTrue(failure(() -> sdk.addRegistrationListener(null)).contains("Listener is not valid"));

        // stop on an SDK that was never started still tells every listener, so both queues get an
        // event.
        sdk.stop();
        assertTrue(kept.poll(5, TimeUnit.SECONDS).contains("NOT_STARTED"));
        assertTrue(removed.poll(5, TimeUnit.SECONDS).contains("SYNCHRONIZE_WITH_BACKEND_FAILED"));

        // After removal, a second stop reaches only the kept listener, and the removed one's queue
        // stays empty for 200 ms.
        sdk.removeListener(listener);
        sdk.stop();
        assertNotNull(kept.poll(5, TimeUnit.SECONDS));
        assertNull(removed.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Each callback becomes a short string with a fixed prefix that callers of next match on.
     */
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

        // Picks whichever of two fixed PINs differs from the one sent, so the first try is always
        // wrong.
        sdk.registerToken(pin.equals("000000") ? "000001" : "000000");
        String refused = next(events);
        // A wrong PIN is reported as a backend error carrying the backend's WRONG_TOKEN code and
        // message.
        assertTrue(refused, refused.startsWith("registered") && refused.contains("BACKEND_ERROR")
                && refused.contains(String.valueOf(TelmerexBackend.WRONG_TOKEN)) && refused.contains("Wrong registration token"));
        // A refused PIN leaves the SDK unregistered and does not stop the right PIN from
        // registering it next.
        assertFalse(sdk.isRegistered());

        sdk.registerToken(pin);
        assertTrue(next(events).contains("registered TELMEREX Mobile SDK status, status: OK"));
        assertTrue(sdk.isRegistered());
    }

    @Test
    public void stopSynchronisesTheFilesTheBackendDeploys() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TelmerexSdk sdk = registeredSdk(events);
        // The backend holds deployments until the SDK synchronises, so none show up before that.
        backend.deploy(USER, "{defaultName: 'door-1', expiry: " + EXPIRY + ", revision: 1, projectId: 5, targetPlugin: 'PL1'}");
        backend.deploy(USER, "{defaultName: 'door-2', expiry: " + EXPIRY + ", revision: 1, projectId: 5, targetPlugin: 'PL1'}");
        assertTrue(sdk.getFilesByState(FileState.DEPLOYED).isEmpty());

        synchronise(sdk, events);
        // After the synchronisation both files are deployed, in the order the backend deployed
        // them.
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
        // The queued message counts in getFileCount and stays on the device until the next
        // synchronisation.
        assertEquals(1, sdk.getFileCount());
        assertTrue(backend.lcMessagesFrom(USER).isEmpty());

        sdk.stop();
        // Skips the synchronisation start event.
        next(events);
        assertTrue(next(events).contains("sync done TELMEREX Mobile SDK status, status: OK"));
        List<JsonObject> received = backend.lcMessagesFrom(USER);
        // The backend received exactly one message, with its data in Base64.
        assertEquals(1, received.size());
        assertEquals("to the backend", new String(Base64.getDecoder().decode(received.get(0).get("data").getAsString())));
        // A delivered message leaves the queue.
        assertEquals(0, sdk.getFileCount());
    }

    /** A synchronisation with the backend's secure element operations; what the plugin answered each. */
    private List<String> pluginAnswers(TelmerexSdk sdk, BlockingQueue<String> events, String... operations) throws Exception {
        for (String operation : operations) {
            // Every operation is queued at the backend first, so one synchronisation carries them
            // all in this order.
            backend.operate(USER, operation);
        }
        synchronise(sdk, events);
        List<String> answers = new ArrayList<>();
        for (JsonObject answer : backend.seResultsFrom(USER)) {
            // Each answer becomes its status code, its operation and, when present, its data.
            answers.add(answer.getAsJsonObject("status").get("code") + " " + answer.get("operation").getAsString()
                    + (answer.has("data") ? " " + answer.get("data").getAsString() : ""));
        }
        return answers;
    }

    /** The name of the Neon file with the id: its expiry in eight bytes, then the id. */
    private static byte[] door(int id) {
        // ByteBuffer writes the long big-endian, so the name is the eight expiry bytes followed by
        // the id byte.
        return ByteBuffer.allocate(9).putLong(EXPIRY).put((byte) id).array();
    }

    /** An LC service request on the plugin file of the Neon file with id 0C. */
    private static String onDoor(String operation) {
        // The request's file id is the Base64 of door 0C's nine-byte name.
        String fileId = Base64.getEncoder().encodeToString(door(0x0C));
        return "{caller: 'LC', apiVersion: 3, fileId: '" + fileId + "', operation: " + operation + "}";
    }

    @Test
    public void thePluginAnswersTheBackendsOperationsByTheLcServiceRules() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TelmerexSdk sdk = registeredSdk(events);
        // Answers in order: write and delete before any deploy get 5, and deploy then write get 0.
        // The read returns the second write's data, delete gets 0, and a read after the delete
        // gets 5 again. apiVersion 2 gets 2, caller APP gets 4, LC_FORMAT gets 3, and a read
        // without a file id gets 4.
        List<String> answers = pluginAnswers(sdk, events,
                onDoor("'LC_WRITE', data: 'a2V5'"), onDoor("'LC_DELETE_2'"),
                onDoor("'LC_DEPLOY_2', data: 'a2V5'"), onDoor("'LC_WRITE', data: 'bmV3'"), onDoor("'LC_READ_2'"),
                onDoor("'LC_DELETE_2'"), onDoor("'LC_READ_2'"),
                "{caller: 'LC', apiVersion: 2, operation: 'LC_READ_2'}", "{caller: 'APP', apiVersion: 3, operation: 'LC_READ_2'}",
                "{caller: 'LC', apiVersion: 3, operation: 'LC_FORMAT'}", "{caller: 'LC', apiVersion: 3, operation: 'LC_READ_2'}");
        assertEquals("[5 LC_WRITE, 5 LC_DELETE_2, 0 LC_DEPLOY_2, 0 LC_WRITE, 0 LC_READ_2 bmV3, 0 LC_DELETE_2, 5 LC_READ_2,"
                + " 2 LC_READ_2, 4 LC_READ_2, 3 LC_FORMAT, 4 LC_READ_2]", answers.toString());
    }

    @Test
    public void aBackendThatIsDownTakesTheHttpErrorPaths() throws Exception {
        TelmerexSdk sdk = startedSdk();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        sdk.addRegistrationListener(recorder(events));

        // A backend answering with HTTP 503 is reported as HTTP_ERROR with that code.
        backend.setDown(true);
        sdk.sendPushToken(USER, NotificationType.EMAIL, "push-token", PushType.FCM);
        String unavailable = next(events);
        assertTrue(unavailable, unavailable.contains("HTTP_ERROR") && unavailable.contains("503"));

        // Once stopped, the backend does not answer at all, which is reported as a communication
        // error.
        backend.stop();
        sdk.sendPushToken(USER, NotificationType.EMAIL, "push-token", PushType.FCM);
        String unreachable = next(events);
        assertTrue(unreachable, unreachable.contains("BACKEND_COMMUNICATION_ERROR"));
        assertFalse(sdk.isRegistered());
    }

    @Test
    public void filesByStateAreTheActiveStoredFilesInThatState() throws Exception {
        // The stored registration makes the SDK registered as soon as it starts.
        storeRegistration();
        TelmerexSdk sdk = startedSdk();
        assertTrue(sdk.isRegistered());

        // Only door-A is in REQUEST_REMOVE.
        List removing = sdk.getFilesByState(FileState.REQUEST_REMOVE);
        assertEquals(1, removing.size());
        NeonFileInfo doorA = (NeonFileInfo) removing.get(0);
        assertEquals("door-A", doorA.getDefaultName());
        assertEquals(EXPIRY, doorA.getExpiry());
        // Properties are keyed by their name; here floor is read as a long.
        assertEquals(Long.valueOf(3), doorA.getProperties().get("floor").getLongValue());
        // The display name comes from the displayName property, and reading it needs the NeonFile
        // class behind the interface.
        assertEquals("Door A", ((NeonFile) doorA).getDisplayName());
        assertEquals("door-B", ((NeonFileInfo) sdk.getFilesByState(FileState.AVAILABLE).get(0)).getDefaultName());
        assertTrue(sdk.getFilesByState(FileState.DEPLOYED).isEmpty());
    }

    @Test
    public void setNeonFileActiveAndSetFileDefaultActOnStoredFilesOnly() throws Exception {
        storeRegistration();
        TelmerexSdk sdk = startedSdk();
        NeonFileInfo doorA = (NeonFileInfo) sdk.getFilesByState(FileState.REQUEST_REMOVE).get(0);

        // An inactive file is left out of getFilesByState, and activating it again brings it back.
        sdk.setNeonFileActive(doorA, false);
        assertTrue(sdk.getFilesByState(FileState.REQUEST_REMOVE).isEmpty());
        sdk.setNeonFileActive(doorA, true);
        assertEquals(1, sdk.getFilesByState(FileState.REQUEST_REMOVE).size());
        // door-A, in request_remove, accepts either default mode.
        sdk.setFileDefault(doorA, DefaultMode.LC_PROJECT_DEFAULT, true);
        sdk.setFileDefault(doorA, DefaultMode.MOBILE_APP_DEFAULT, false);

        String unknown = failure(() -> sdk.setNeonFileActive(handle("door-Z"), true));
        // An unknown name is reported as a GENERAL_ERROR status with NEON_FILE_NOT_FOUND.
        assertTrue(unknown, unknown.contains("status: GENERAL_ERROR") && unknown.contains("NEON_FILE_NOT_FOUND"));
        assertTrue(failure(() -> sdk.setFileDefault(handle("door-Z"), DefaultMode.LC_PROJECT_DEFAULT, false)).contains("NEON_FILE_NOT_FOUND"));
        // door-B is found, but being available it is in the wrong state to become a default.
        String wrongState = failure(() -> sdk.setFileDefault(handle("door-B"), DefaultMode.LC_PROJECT_DEFAULT, true));
        assertTrue(wrongState, wrongState.contains("NEON_FILE_IN_WRONG_STATE"));
        // A null file is refused outright.
        assertTrue(failure(() -> sdk.setNeonFileActive(null, true)).contains("File not valid"));
    }

    @Test
    public void lcMessagesKeepTheirSizeLimitsAndQueueForTheBackend() throws Exception {
        storeRegistration();
        TelmerexSdk sdk = startedSdk();

        // 201 bytes is one past the 200-byte limit for a message sent to a reader.
        String tooLong = failure(() -> sdk.sendLcMessage(new byte[201], LcMessageMode.PLAIN, RfInterface.BLE_CENTRAL));
        assertTrue(tooLong, tooLong.contains("LC_MESSAGE_SEND_FAILED") && tooLong.contains("WRONG_PARAMETER")
                && tooLong.contains("longer than 200 bytes"));
        // 200 bytes passes the length check. The call may still fail for another reason, so only a
        // failure about the length would be wrong.
        try {
            sdk.sendLcMessage(new byte[200], LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.NFC_HCE);
        } catch (TelmerexSdkException e) {
            assertFalse(e.getMessage(), e.getMessage().contains("200 bytes"));
        }

        assertEquals(0, sdk.getFileCount());
        // 32768 bytes is the largest message the backend queue takes; one byte more is refused.
        sdk.sendLcMessageToBackend(new byte[32768]);
        assertEquals(1, sdk.getFileCount());
        String tooBig = failure(() -> sdk.sendLcMessageToBackend(new byte[32769]));
        assertTrue(tooBig, tooBig.contains("LC_MESSAGE_TO_BACKEND_FAILED") && tooBig.contains("greater than 32768 bytes"));
        assertTrue(failure(() -> sdk.sendLcMessageToBackend(null)).contains("must not be null"));
        // Refused messages leave the queue as it was.
        assertEquals(1, sdk.getFileCount());
    }

    @Test
    public void storageKeepsRegistrationFilesAndQueueAcrossARestart() throws Exception {
        storeRegistration();
        startedSdk().sendLcMessageToBackend("to the backend".getBytes());

        // A second SdkCore, built and started by hand, opens the storage the first SDK wrote.
        SdkCore restarted = new SdkCore();
        restarted.attachContext(app);
        restarted.start();
        restarted.logEvent(7, backend.url(), "api-key", "plugin-key");
        assertTrue(restarted.isRunning());
        // The stored client id, both stored files and the queued message are all read back.
        assertEquals("instance-1", restarted.getDeviceId());
        assertEquals(1, restarted.getState());
        assertEquals(2, restarted.listFiles().size());
        restarted.getErrorText(10);
        // The queued message keeps origin MOB, type LCMOB, the instance id and its data in Base64.
        JSONObject message = restarted.getJsonStatus().getJSONObject(0);
        assertEquals("MOB LCMOB instance-1", message.getString("origin") + " " + message.getString("type")
                + " " + message.getString("mobileAppInstanceId"));
        assertEquals("to the backend", new String(Base64.getDecoder().decode(message.getString("data"))));
    }

    @Test
    public void errorsReachTheAppByLayer() {
        // StatusMapper turns an error code and error info into the status the app sees. OK with
        // empty info gives an ok status.
        assertTrue(StatusMapper.toStatus(com.telmerex.mobile.sdk.api.types.ErrorCode.OK, new ErrorInfo()).isOk());
        // A backend error with detail code 6 becomes BACKEND_COMMUNICATION_ERROR.
        assertEquals("BACKEND_COMMUNICATION_ERROR", StatusMapper.toStatus(com.telmerex.mobile.sdk.api.types.ErrorCode.GENERAL_ERROR,
                new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR, new ErrorDetail(6, "down"))).getError().getErrorType().name());
        ApiError http = StatusMapper.toStatus(com.telmerex.mobile.sdk.api.types.ErrorCode.GENERAL_ERROR,
                new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_HTTP_ERROR, new ErrorDetail(503, "unavailable")));
        // An HTTP error keeps its status code as the error code, under the HTTP_ERROR category.
        assertEquals("HTTP_ERROR 503", http.getError().getCategory() + " " + http.getError().getErrorCode());
        // A plugin error with detail code 0x1E becomes NEON_FILE_NOT_FOUND.
        assertEquals("NEON_FILE_NOT_FOUND", StatusMapper.toStatus(com.telmerex.mobile.sdk.api.types.ErrorCode.GENERAL_ERROR,
                new ErrorInfo(ErrorInfo.ApiErrorType.PLUGIN_ERROR, new ErrorDetail(0x1E, "gone"))).getError().getErrorType().name());
        // A thrown exception becomes GENERAL_ERROR.
        assertEquals("GENERAL_ERROR", StatusMapper.fromThrowable(com.telmerex.mobile.sdk.api.types.ErrorCode.GENERAL_ERROR,
                new IllegalStateException("boom")).getError().getErrorType().name());
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward and runs what falls due, for steps that wait on a
     * delay.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Two hex digits per byte, in either case; an odd last digit is dropped by the integer
     * division.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** What the RF interfaces, readers and LC messages tell the app; they may come in any order. */
    private static final class Heard implements LogListener, TransferListener, DeviceListener, ErrorListener {
        /**
         * Listener callbacks add to events; seen holds events taken off the queue but not yet
         * expected.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        private final List<String> seen = new ArrayList<>();

        /**
         * Waits up to 5 seconds for the event, keeping events that come first in seen for later
         * calls, so order does not matter. Each call removes one occurrence, so an event heard
         * twice must be expected twice.
         */
        void expect(String event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!seen.remove(event)) {
                String next = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (next == null) {
                    fail("not heard: " + event + ", heard: " + seen);
                }
                seen.add(next);
            }
        }

        /**
         * Each callback turns into the short string expect matches; message and password events
         * carry their bytes as text or hex.
         */
        public void rfInterfaceActivatedEvent(long timeStamp, LcIdMode mode, RfInterface rf) { events.add("activated " + rf + " " + mode); }
        public void rfInterfaceChangeEvent(RfInterface rf, RfState state) { events.add(rf + " " + state); }
        public void rfInterfaceDeactivatedEvent(long timeStamp, LcIdMode mode, RfInterface rf) { events.add("deactivated " + rf); }
        public void readerConnectEvent(long timeStamp, LcIdMode mode, int rounds, java.util.UUID uuid, RfInterface rf) { events.add("reader connected " + rf); }
        public void readerConnectFailedEvent(ApiError status, java.util.UUID uuid, RfInterface rf) { events.add("reader failed " + rf); }
        public void readerDisconnectEvent(java.util.UUID uuid, RfInterface rf) { events.add("reader left " + rf); }
        public void readerReceivedReaderFoundReportEvent(ReaderFoundInfo report) { events.add("reader found, RSSI " + report.getRssi()); }
        public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rf) { events.add("polled " + rf + " " + mode); }
        public void readerLcMessageEvent(byte[] message, LcMessageMode mode, RfInterface rf) { events.add("message from reader " + new String(message)); }
        public void readerAddedLcMessageEvent(int count, RfInterface rf) { events.add("queued " + count); }
        public void readerPasswordRequestEvent(byte[] hash, RfInterface rf) { events.add("password " + PlayedReader.hex(hash) + " " + rf); }
        public void readerReadNeonFileEvent(NeonFileInfo file, RfInterface rf) { events.add("read " + file.getDefaultName()); }
        public void readerWriteNeonFileEvent(NeonFileInfo file, RfInterface rf) { events.add("write " + file.getDefaultName()); }
        public void readerReadNeonSubFileEvent(NeonSubFileInfo sub, NeonFileInfo file, RfInterface rf) { events.add("read sub-file " + PlayedReader.hex(sub.getFileId()) + " of " + file.getDefaultName()); }
        public void readerWriteNeonSubFileEvent(NeonSubFileInfo sub, NeonFileInfo file, RfInterface rf) { events.add("write sub-file " + PlayedReader.hex(sub.getFileId()) + " of " + file.getDefaultName()); }
        public void backendNeonFileChangedEvent(NeonFileInfo file) { events.add("changed " + file.getDefaultName()); }
    }

    private TelmerexSdk sdkHeardBy(Heard heard) throws Exception {
        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(app);
        // Listeners are added before updateDeviceInfo, so the events raised by starting the SDK
        // reach heard.
        sdk.addSdkListener(heard);
        sdk.addRfListener(heard);
        sdk.addStateListener(heard);
        sdk.updateDeviceInfo(7, backend.url(), "api-key", "plugin-key");
        // Delivers the events posted during the start.
        idle();
        return sdk;
    }

    @Test
    public void bleCentralFindsAReaderAndHandsItAnLcMessage() throws Exception {
        storeRegistration();
        // An enabled adapter plus the scan and connect permissions make BLE_CENTRAL available.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PlayedReader reader = new PlayedReader("00:11:22:33:44:55", 7);
        Heard heard = new Heard();
        TelmerexSdk sdk = sdkHeardBy(heard);
        heard.expect("BLE_CENTRAL HARDWARE_ENABLED");
        assertTrue(sdk.isRfInterfaceAvailable(RfInterface.BLE_CENTRAL));
        assertFalse(sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));

        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
        assertTrue(sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
        // Activation reports the interface with the LC_MOBILE_APP_ID mode, then the state change.
        heard.expect("activated BLE_CENTRAL LC_MOBILE_APP_ID");
        heard.expect("BLE_CENTRAL ACTIVATED");
        // With no reader connected, a send fails.
        String none = failure(() -> sdk.sendLcMessage("open".getBytes(), LcMessageMode.PLAIN, RfInterface.BLE_CENTRAL));
        assertTrue(none, none.contains("LC_MESSAGE_SEND_FAILED") && none.contains("No reader connected on BLE_CENTRAL"));

        // The reader advertises with an RSSI of -61, which the found report passes on.
        reader.advertise(-61);
        heard.expect("reader found, RSSI -61");
        // Delivers the connection; the reader is then polled and answers 9000.
        idle();
        heard.expect("reader connected BLE_CENTRAL");
        heard.expect("polled BLE_CENTRAL PLAIN");
        assertEquals("[9000]", reader.answers.toString());

        sdk.sendLcMessage("open".getBytes(), LcMessageMode.PLAIN, RfInterface.BLE_CENTRAL);
        idleFor(200);
        // After the send, the reader's second answer is the bytes of "open" followed by 9000.
        assertEquals("6F70656E9000", reader.answers.get(1));
        idleFor(200);
        // After a further 200 ms on the clock, the reader has disconnected.
        heard.expect("reader left BLE_CENTRAL");

        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, false);
        assertFalse(sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
        heard.expect("deactivated BLE_CENTRAL");
    }

    @Test
    public void bleCentralStartedMoreOftenThanAndroidAllowsIsRefused() throws Exception {
        storeRegistration();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TelmerexSdk sdk = sdkHeardBy(new Heard());
        // Five starts and stops on a looper clock that is never moved.
        for (int scan = 0; scan < 5; scan++) {
            sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
            sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, false);
        }
        // The sixth start is refused with RF_INTERFACE_OVERLOAD and leaves the interface inactive.
        String refused = failure(() -> sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true));
        assertTrue(refused, refused.contains("SET_RF_INTERFACE_ACTIVE_FAILED") && refused.contains("RF_INTERFACE_OVERLOAD"));
        assertFalse(sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
    }

    @Test
    public void hceAnswersAReaderThroughHceInterface() throws Exception {
        storeRegistration();
        // Records the AIDs registered for each service and the answers the HCE service gives.
        PlayedNfcReader nfc = new PlayedNfcReader(app);
        Heard heard = new Heard();
        TelmerexSdk sdk = sdkHeardBy(heard);
        heard.expect("NFC_HCE HARDWARE_ENABLED");
        assertTrue(sdk.isRfInterfaceAvailable(RfInterface.NFC_HCE));

        sdk.setRfInterfaceActive(RfInterface.NFC_HCE, true);
        heard.expect("activated NFC_HCE LC_MOBILE_APP_ID");
        heard.expect("NFC_HCE ACTIVATED");
        assertTrue(sdk.isRfInterfaceActive(RfInterface.NFC_HCE));
        // Activating HCE registers exactly one AID for ApduService.
        assertEquals("[F0544C0100000007]", String.valueOf(nfc.aids.get(new ComponentName(app, ApduService.class))));

        // A command sent before any SELECT is answered 6A82. Only the SELECT of the registered AID
        // is answered 9000 and connects the reader.
        nfc.send(hex("80100000"));
        nfc.send(hex("00A4040008F0544C0100000007"));
        idle();
        assertEquals("a reader that selected no AID of the plugin is not served", "[6A82, 9000]", nfc.answers.toString());
        // Drops the 6A82, so the next check covers only the answers after it.
        nfc.answers.remove(0);
        heard.expect("reader connected NFC_HCE");
        // The message is queued before the reader asks for it. The reader's 80 10 then receives
        // "open" followed by 9000.
        sdk.sendLcMessage("open".getBytes(), LcMessageMode.PLAIN, RfInterface.NFC_HCE);
        nfc.send(hex("80100000"));
        // 80 20 carries three bytes to the app, reported as a message from the reader. INS 99,
        // which the app does not handle, gets 6D00.
        nfc.send(hex("8020000003414243"));
        nfc.send(hex("80990000"));
        idle();
        assertEquals("[9000, 6F70656E9000, 9000, 6D00]", nfc.answers.toString());
        heard.expect("message from reader ABC");

        // Once the reader leaves the field, HCE sends fail again.
        nfc.leave();
        idle();
        heard.expect("reader left NFC_HCE");
        String none = failure(() -> sdk.sendLcMessage("open".getBytes(), LcMessageMode.PLAIN, RfInterface.NFC_HCE));
        assertTrue(none, none.contains("No reader connected on HCE"));
    }

    @Test
    public void theInterfaceControllerSwitchesHceOnAndOffWithNoReaderInTheField() throws Exception {
        PlayedNfcReader nfc = new PlayedNfcReader(app);
        // Builds the interface parts directly, without the SDK: a manager, a dispatcher given null
        // as its first argument, a registry, and a controller over a DatabaseManager.
        InterfaceManager manager = new InterfaceManager(app);
        CallbackDispatcher dispatcher = new CallbackDispatcher(null, manager);
        InterfaceRegistry registry = new InterfaceRegistry();
        manager.setListeners(dispatcher, null, registry);
        InterfaceController controller = new InterfaceController(new DatabaseManager(app), dispatcher, registry);

        // Activating HCE for app id 7 in mobile app id mode registers the same AID as through the
        // SDK.
        assertTrue(controller.activate(7, IdModeSetting.MobileAppIdMode, InterfaceType.HCE));
        assertEquals("[F0544C0100000007]", String.valueOf(nfc.aids.get(new ComponentName(app, ApduService.class))));
        // Deactivation succeeds without a reader ever connecting, and the dispatcher no longer
        // counts the interface as active.
        assertTrue(controller.deactivate(7, IdModeSetting.MobileAppIdMode, InterfaceType.HCE));
        assertFalse(dispatcher.isActivated(7, IdModeSetting.MobileAppIdMode, InterfaceType.HCE));
    }

    /** A registered SDK that heard hears, with HCE on and a reader that selected the plugin's AID. */
    private TelmerexSdk readerOnHce(PlayedNfcReader nfc, Heard heard, BlockingQueue<String> events) throws Exception {
        // Registers first and adds the listeners after, so heard only hears what follows.
        TelmerexSdk sdk = registeredSdk(events);
        sdk.addRfListener(heard);
        sdk.addStateListener(heard);
        sdk.addLcListener(heard);
        // Turns HCE on and has the reader select the AID. That SELECT's 9000 stays first in
        // nfc.answers for the tests that use this.
        sdk.setRfInterfaceActive(RfInterface.NFC_HCE, true);
        nfc.send(hex("00A4040008F0544C0100000007"));
        idle();
        heard.expect("reader connected NFC_HCE");
        return sdk;
    }

    /** A reader's request to the app: class 80, the INS, the Neon file it names (P2 bytes), then the rest of the data. */
    private static byte[] request(int ins, byte[] name, byte[] rest) {
        // CLA 80, INS, P1 0, P2 the name's length, Lc the name and rest together. For door(0x0C)
        // and "log", P2 is 09, Lc is 0C and the command is 17 bytes.
        return ByteBuffer.allocate(5 + name.length + rest.length).put((byte) 0x80).put((byte) ins).put((byte) 0)
                .put((byte) name.length).put((byte) (name.length + rest.length)).put(name).put(rest).array();
    }

    private void synchronise(TelmerexSdk sdk, BlockingQueue<String> events) throws Exception {
        // stop starts a synchronisation, and the next two events must be exactly its start and its
        // successful end.
        sdk.stop();
        assertEquals("sync start", next(events));
        assertTrue(next(events).contains("sync done TELMEREX Mobile SDK status, status: OK"));
    }

    @Test
    public void aReadersLcMessageForTheBackendNamingAFileGoesWithTheNextSynchronisation() throws Exception {
        PlayedNfcReader nfc = new PlayedNfcReader(app);
        Heard heard = new Heard();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TelmerexSdk sdk = readerOnHce(nfc, heard, events);

        // INS 30 sends "log" for door 0C; the app queues it for the backend instead of sending it.
        nfc.send(request(0x30, door(0x0C), "log".getBytes()));
        idle();
        // The SELECT's 9000, then the request's 9000.
        assertEquals("[9000, 9000]", nfc.answers.toString());
        heard.expect("queued 1");
        assertTrue(backend.lcMessagesFrom(USER).isEmpty());

        synchronise(sdk, events);
        JsonObject message = backend.lcMessagesFrom(USER).get(0);
        // The message arrives as HOST LCPROJ over HCE, naming the file by its expiry and id.
        assertEquals("HOST LCPROJ HCE", message.get("origin").getAsString() + " " + message.get("type").getAsString()
                + " " + message.get("rfInterface").getAsString());
        assertEquals(EXPIRY + " 0C", message.getAsJsonObject("fileName").get("expiry").getAsLong() + " "
                + message.getAsJsonObject("fileName").get("fileId").getAsString());
        // The reader's data reaches the backend unchanged.
        assertEquals("log", new String(Base64.getDecoder().decode(message.get("data").getAsString())));
    }

    @Test
    public void aReaderAsksTheAppForAPassword() throws Exception {
        PlayedNfcReader nfc = new PlayedNfcReader(app);
        Heard heard = new Heard();
        readerOnHce(nfc, heard, new LinkedBlockingQueue<>());

        // INS 40 with two data bytes: the app is told those bytes as a password request.
        nfc.send(hex("8040000002CAFE"));
        idle();
        assertEquals("[9000, 9000]", nfc.answers.toString());
        // The hash is reported as the hex of the two bytes sent.
        heard.expect("password CAFE NFC_HCE");
    }

    @Test
    public void aReaderReadsAndWritesANeonFileAndItsSubFiles() throws Exception {
        PlayedNfcReader nfc = new PlayedNfcReader(app);
        Heard heard = new Heard();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TelmerexSdk sdk = readerOnHce(nfc, heard, events);
        // Deploying door-0C with file id 0C and synchronising tells the app the file changed.
        backend.deploy(USER, "{defaultName: 'door-0C', fileId: '0C', expiry: " + EXPIRY + ", revision: 1, projectId: 5, targetPlugin: 'PL1'}");
        synchronise(sdk, events);
        heard.expect("changed door-0C");

        // A sub-file name: a long, then the id byte 1, reported as sub-file 01.
        byte[] subFile = ByteBuffer.allocate(9).putLong(5).put((byte) 1).array();
        // INS 50 raises a write event and INS 60 a read event. Each applies to the file alone, or
        // to its sub-file when one is named.
        nfc.send(request(0x50, door(0x0C), new byte[0]));
        nfc.send(request(0x50, door(0x0C), subFile));
        nfc.send(request(0x60, door(0x0C), new byte[0]));
        nfc.send(request(0x60, door(0x0C), subFile));
        // a file the app does not have is not told; a name shorter than a file's is refused
        nfc.send(request(0x60, door(0x0D), new byte[0]));
        nfc.send(request(0x50, new byte[]{1, 2}, new byte[0]));
        idle();
        // Each answer in order: the SELECT, four requests for door 0C and the one for door 0D get
        // 9000, and the two-byte name gets 6700.
        assertEquals("[9000, 9000, 9000, 9000, 9000, 9000, 6700]", nfc.answers.toString());
        heard.expect("write door-0C");
        heard.expect("write sub-file 01 of door-0C");
        heard.expect("read door-0C");
        heard.expect("read sub-file 01 of door-0C");
        // No event beyond the four expected arrives, and none is left unexpected.
        assertNull(heard.events.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(List.of(), heard.seen);
    }

    @Test
    public void aNeonFileWithoutAFileIdSwitchesAndIsKeptAcrossARestart() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TelmerexSdk sdk = registeredSdk(events);
        // A file deployed without a file id.
        backend.deploy(USER, "{defaultName: 'main-door', expiry: " + EXPIRY + ", revision: 1, projectId: 5, targetPlugin: 'PL1'}");
        synchronise(sdk, events);
        NeonFileInfo mainDoor = (NeonFileInfo) sdk.getFilesByState(FileState.DEPLOYED).get(0);

        // It can be switched off and on by its handle, like a file with an id.
        sdk.setNeonFileActive(mainDoor, false);
        assertTrue(sdk.getFilesByState(FileState.DEPLOYED).isEmpty());
        sdk.setNeonFileActive(mainDoor, true);
        assertEquals(1, sdk.getFilesByState(FileState.DEPLOYED).size());

        // The old backend is stopped by hand because freshProcess starts a new one without
        // stopping the old one.
        backend.stop();
        freshProcess();
        // After the restart the file is still deployed.
        List deployed = startedSdk().getFilesByState(FileState.DEPLOYED);
        assertEquals("main-door", ((NeonFileInfo) deployed.get(0)).getDefaultName());
    }

    @Test
    public void thePluginStoreKeepsAFileAcrossARestart() throws Exception {
        storeRegistration();
        Storage storage = new Storage(app, null);
        storage.initialize();
        // door-0C and door-0D are stored as deployed, each with a file id.
        for (String door : new String[]{"0C", "0D"}) {
            storage.storeFile(Credential.fromJson(new JSONObject("{defaultName: 'door-" + door + "', fileId: '" + door
                    + "', expiry: " + EXPIRY + ", state: 'deployed', activated: true}")));
        }
        // what an older plugin left: door-0C's file in its file store, and its alias
        String fileId = PlayedReader.hex(ByteBuffer.allocate(9).putLong(EXPIRY).put((byte) 0x0C).array()).toLowerCase();
        File legacy = new File(app.getFilesDir(), "telmerex/" + fileId);
        legacy.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(legacy)) {
            out.write(new byte[]{0, 'k', 'e', 'y'});
        }
        // The alias row names the legacy file; its other columns hold fixed values.
        new AliasDatabase(app).getWritableDatabase().execSQL("INSERT INTO alias (filename, wcaid, qualifier, created) VALUES (?, 'wca', 0, 0)", new Object[]{fileId});

        startedSdk();
        // Starting the SDK moves the legacy file out of the file store.
        assertFalse("moved into the plugin database", legacy.exists());
        backend.stop();
        // A second start, as a new process, reads the storage back.
        freshProcess();
        startedSdk();

        Storage restarted = new Storage(app, null);
        restarted.initialize();
        List<String> deployed = new ArrayList<>();
        for (Object file : restarted.loadFiles()) {
            Credential door = (Credential) file;
            // Only deployed files are listed, each marked by whether a redeploy is pending.
            if (door.isDeployed()) {
                deployed.add(door.getDefinition().getIdentifier() + (door.isRedeployPending() ? " to deploy again" : " held"));
            }
        }
        // the plugin still holds door-0C's file; door-0D's it never had
        deployed.sort(null);
        // The list was sorted just above so the result does not depend on load order. door-0C is
        // held while door-0D waits to be deployed again.
        assertEquals("[door-0C held, door-0D to deploy again]", deployed.toString());
    }
}
