package com.telmerex.mobile.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.telmerex.mobile.sdk.api.TelmerexSdk;
import com.telmerex.mobile.sdk.api.exception.TelmerexSdkException;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.DefaultMode;
import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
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
import com.telmerex.mobile.sdk.store.Storage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK through TelmerexSdkImpl, with the core's storage on Robolectric's SQLite. Until the
 * backend and plugin parts are in, a registered device is one whose storage holds a registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelmerexSdkImplTest {
    private static final long EXPIRY = 1767225600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        // The SDK and its databases are process-wide singletons; each test starts a new process.
        for (String name : new String[]{"instance", "appContext"}) {
            setStatic(TelmerexSdkImpl.class, name, null);
        }
        for (String name : new String[]{"firstInstance", "secondInstance", "thirdInstance"}) {
            setStatic(DatabaseHelper.class, name, null);
        }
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
        sdk.updateDeviceInfo(7, "http://127.0.0.1:9/", "api-key", "plugin-key");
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

        sdk.updateDeviceInfo(7, "http://127.0.0.1:9/", "api-key", "plugin-key");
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
        restarted.logEvent(7, "http://127.0.0.1:9/", "api-key", "plugin-key");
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
