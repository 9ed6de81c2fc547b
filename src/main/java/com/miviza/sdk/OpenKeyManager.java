package com.miviza.sdk;

import android.app.Application;
import android.bluetooth.le.ScanResult;

import com.miviza.okdrksdk.blessed.BluetoothPeripheral;
import com.miviza.okdrksdk.callbackmodule.OKDrkCallBack;
import com.miviza.okdrksdk.data.Api.WebService;
import com.miviza.okdrksdk.data.model.battery.BatteryRequests;
import com.miviza.okdrksdk.data.model.fetchKey.FetchModule;
import com.miviza.okdrksdk.data.model.fetchKey.FetchRoom;
import com.miviza.okdrksdk.data.model.personalize.PersonalizeRequest;
import com.miviza.okdrksdk.data.model.sync.Room;
import com.miviza.okdrksdk.data.model.sync.SyncData;
import com.miviza.okdrksdk.enums.ResultReturn;
import com.miviza.okdrksdk.helper.BleHandler;
import com.miviza.okdrksdk.helper.BleListener;
import com.miviza.okmobilekeysdk.data.model.testmodule.TestOpenRequest;
import com.miviza.sdk.Utilities.Constants;
import com.miviza.sdk.Utilities.Utilities;
import com.miviza.sdk.api.request.Api;
import com.miviza.sdk.enums.EnvironmentType;
import com.miviza.sdk.interfaces.OpenKeyCallBack;
import com.miviza.sdk.onity.Onity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;

/**
 * The OpenKey SDK's entry point. It keeps the application and API key, opens a session with the
 * OpenKey backend, and then runs the guest's keys and door openings through the hotel's lock
 * family: Onity (TRFramework) or DRK (the DRK backend's WebService and BleHandler). The DRK steps
 * end in OKDrkCallBack, which hands each outcome on to the app's OpenKeyCallBack.
 */
public final class OpenKeyManager implements OKDrkCallBack, BleListener {
    /**
     * Created eagerly. Every caller shares this one manager and its state.
     */
    private static final OpenKeyManager INSTANCE = new OpenKeyManager();
    private Application mApp;
    private String mApiKey;
    private OpenKeyCallBack mCallBack;
    private Onity onity;
    /**
     * Cleared by authenticate and set from the key fetch's outcome. startScanning refuses to open
     * while it is false.
     */
    private boolean keyStatus;
    private BleHandler bleHandler;
    /** The open request of each DRK room (module and mobile key), payload left to the lock's nonce. */
    private final HashMap<String, TestOpenRequest> drkRooms = new HashMap<>();
    /**
     * Module ids in fetch order. A module shared by two rooms appears twice.
     */
    private final ArrayList<String> drkModules = new ArrayList<>();
    /**
     * Room titles from the sync, listed even when their key's fetch fails.
     */
    private final ArrayList<String> mobileKeyRooms = new ArrayList<>();
    /**
     * The number of fetchKeys replies still to come. The reply that brings it to zero reports.
     */
    private int pendingKeys;
    /**
     * The room being opened. The BLE callbacks read its module and mobile key ids.
     */
    private TestOpenRequest door;

    /** A DRK call made with its three headers. */
    private interface DrkCall<T> {
        /**
         * Each call gets a fresh date and signature from drk.
         */
        Call<T> with(WebService web, String accessKey, String signature, String date);
    }

    public static OpenKeyManager getInstance() {
        return INSTANCE;
    }

    private OpenKeyManager() {
    }

    /**
     * Must come before authenticate, or authenticate fails with "API KEY NOT FOUND".
     */
    public void init(Application application, String apiKey) {
        mApp = application;
        mApiKey = apiKey;
    }

    /**
     * Opens a session for the guest's token with the given environment's backend; the outcome
     * goes to sessionResponse or sessionFailure. A new session's keys are unknown until getKey.
     */
    public void authenticate(String token, OpenKeyCallBack callBack, EnvironmentType environment) {
        if (mApp == null || mApiKey == null || mApiKey.isEmpty()) {
            callBack.sessionFailure("API KEY NOT FOUND", "-1");
            return;
        }
        // Makes sure a new session cannot open doors with the previous session's keys before
        // getKey runs.
        keyStatus = false;
        // Stored before Api.session, which builds its client from base_url and sends auth_token as
        // the bearer.
        Utilities.getInstance().saveValue("base_url", environment.baseUrl(), mApp);
        Utilities.getInstance().saveValue("auth_token", token, mApp);
        Api.session(mApp, mApiKey, callBack);
    }

    private String value(String key) {
        return Utilities.getInstance().getValue(key, "", mApp);
    }

    private boolean isDrk() {
        return "DRK".equals(value("lock_vendor"));
    }

    /**
     * Sets up the session's lock family: Onity's framework, or this device's registration with the
     * DRK backend. The outcome goes to initializationSuccess, initializationFailure or, for a ready
     * Onity key, isKeyAvailable.
     */
    public void initialize(OpenKeyCallBack callBack) {
        mCallBack = callBack;
        if (isDrk()) {
            // A successful check with data means this device is already registered. A successful
            // check without data means it must be registered.
            drk(WebService::checkDevicePersonalize, devices -> {
                if (devices == null || !Boolean.TRUE.equals(devices.getSuccess())) {
                    initializeResult(ResultReturn.FAILURE);
                } else if (devices.getData() != null) {
                    initializeResult(ResultReturn.SUCCESS);
                } else {
                    // Each registration sends a new random device id.
                    PersonalizeRequest request = new PersonalizeRequest(UUID.randomUUID().toString());
                    // A successful registration still has to be confirmed to the OpenKey backend,
                    // in personalizationResult.
                    drk((web, key, signature, date) -> web.devicePersonalize(key, signature, date, request),
                            registration -> personalizationResult(registration != null && registration.getSuccess()
                                    ? ResultReturn.SUCCESS : ResultReturn.FAILURE));
                }
            });
        } else if ("ONITY".equals(value("lock_vendor"))) {
            onity = new Onity(mApp, callBack);
        } else {
            // lock_vendor is stored only by a successful session.
            callBack.initializationFailure("NO SESSION FOUND");
        }
    }

    /** Fetches the guest's keys; the outcome goes to isKeyAvailable. */
    public void getKey(OpenKeyCallBack callBack) {
        mCallBack = callBack;
        if (isDrk()) {
            drk(WebService::getSync, sync -> {
                if (sync == null || sync.getData() == null) {
                    syncResult(ResultReturn.FAILURE);
                    return;
                }
                // Emptied first, so that a repeated getKey does not mix old and new keys.
                drkRooms.clear();
                drkModules.clear();
                mobileKeyRooms.clear();
                pendingKeys = sync.getData().size();
                // SUCCESS here reports nothing. Only NOT_FOUND, which comes with zero keys, is
                // reported at once, because no fetch will follow.
                syncResult(pendingKeys == 0 ? ResultReturn.NOT_FOUND : ResultReturn.SUCCESS);
                for (SyncData mobileKey : sync.getData()) {
                    if (mobileKey.getRooms() != null) {
                        for (Room room : mobileKey.getRooms()) mobileKeyRooms.add(room.getTitle());
                    }
                    // Every reply counts down, including a failed one (null), so the last reply
                    // always reports.
                    drk((web, key, signature, date) -> web.fetchKeys(key, signature, date, mobileKey.getId()), fetched -> {
                        if (fetched != null && fetched.getData() != null && fetched.getData().getRooms() != null) {
                            for (FetchRoom room : fetched.getData().getRooms()) {
                                // A room with no modules cannot be opened. Only its first module
                                // is used.
                                if (room.getModules() == null || room.getModules().isEmpty()) continue;
                                FetchModule module = room.getModules().get(0);
                                drkModules.add(module.getId());
                                // Keyed by room title, so a later room with the same title
                                // replaces an earlier one. The nonce is filled in from the lock.
                                drkRooms.put(room.getTitle(), new TestOpenRequest(null, module.getId(), fetched.getData().getId()));
                            }
                        }
                        // The module list goes out before fetchResults sets keyStatus and tells
                        // the app the keys are available.
                        if (--pendingKeys == 0) {
                            fetchSubModuleResults(drkModules.isEmpty() ? ResultReturn.NOT_FOUND : ResultReturn.SUCCESS);
                            fetchResults(drkRooms.isEmpty() ? ResultReturn.NOT_FOUND : ResultReturn.SUCCESS);
                        }
                    });
                }
            });
        } else if (onity != null) {
            onity.getKey();
        } else {
            callBack.isKeyAvailable(false, "FAILED GETTING KEYS");
        }
    }

    /**
     * Opens the door of a room by scanning for its lock; the outcome goes to stopScan. The keys
     * must have been fetched with getKey first.
     */
    public void startScanning(OpenKeyCallBack callBack, String room) {
        mCallBack = callBack;
        // Cleared so that stopScan reports this attempt's outcome exactly once.
        Constants.IS_SCANNING_STOPPED = false;
        if (!keyStatus) {
            stopScan(false, "NO KEY FOUND");
        } else if (isDrk()) {
            // room must be a title from the fetched keys.
            door = drkRooms.get(room);
            if (door == null) {
                openResult(ResultReturn.NOT_FOUND);
                return;
            }
            bleHandler = BleHandler.getInstance(mApp, this);
            bleHandler.scan(door.getModule_id());
        } else {
            onity.startScanning(room);
        }
    }

    public void updateKeyStatus(boolean status) {
        keyStatus = status;
    }

    /**
     * Only the first outcome of a scan reaches the app. Later ones, such as "closed" after
     * "opened", are dropped.
     */
    private void stopScan(boolean success, String message) {
        if (!Constants.IS_SCANNING_STOPPED) {
            Constants.IS_SCANNING_STOPPED = true;
            mCallBack.stopScan(success, message);
        }
    }

    /**
     * Sends a DRK call signed as the DRK backend checks it: the hex HMAC-SHA256 of the Date header
     * under the guest's token, with the session's access key.
     */
    private <T> void drk(DrkCall<T> call, Api.Reply<T> reply) {
        // An HTTP date in GMT with English day and month names, whatever the device's locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        StringBuilder signature = new StringBuilder();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(value("auth_token").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // %02x keeps two digits per byte: 0x0a gives "0a" and the byte -1 gives "ff". So the
            // 32-byte MAC becomes 64 characters.
            for (byte b : mac.doFinal(date.getBytes(StandardCharsets.UTF_8))) signature.append(String.format("%02x", b));
        } catch (Exception e) {
            // A missing algorithm or a rejected key surfaces as an unchecked exception in the
            // caller.
            throw new IllegalStateException(e);
        }
        Api.enqueue(call.with(Api.webService(mApp), value("access_key"), signature.toString(), date), reply);
    }

    @Override
    public void initializeResult(ResultReturn result) {
        if (result == ResultReturn.SUCCESS) {
            mCallBack.initializationSuccess();
        } else {
            mCallBack.initializationFailure("INITIALIZATION FAILED");
        }
    }

    @Override
    public void personalizationResult(ResultReturn result) {
        if (result == ResultReturn.SUCCESS) {
            // The outcome is reported from the backend's reply to setPeronalizationComplete.
            Api.setPeronalizationComplete(mApp, mCallBack);
        } else {
            mCallBack.initializationFailure("PERSONALIZATION FAILED");
        }
    }

    @Override
    public void syncResult(ResultReturn result) {
        // SUCCESS waits for the fetches to report through fetchResults.
        if (result != ResultReturn.SUCCESS) fetchResults(result);
    }

    @Override
    public void fetchSubModuleResults(ResultReturn status) {
        // Passes a copy, because the next getKey clears drkModules.
        if (status == ResultReturn.SUCCESS) mCallBack.fetchDrkSubModules(new ArrayList<>(drkModules));
    }

    @Override
    public void fetchResults(ResultReturn result) {
        boolean available = result == ResultReturn.SUCCESS;
        updateKeyStatus(available);
        mCallBack.getOKCandOkModuleMobileKeysResponse(new ArrayList<>(mobileKeyRooms), available);
        mCallBack.isKeyAvailable(available, available ? "SUCCESS GETTING KEYS" : "FAILED GETTING KEYS");
    }

    @Override
    public void openResult(ResultReturn result) {
        if (result == ResultReturn.SUCCESS) {
            stopScan(true, "LOCK OPENED SUCCESSFULLY");
        } else {
            // NOT_FOUND covers both an unknown room and a scan that ended without connecting.
            stopScan(false, result == ResultReturn.NOT_FOUND ? "Door not found." : "LOCK OPENING FAILURE");
        }
    }

    @Override
    public void deleteDRKResult(ResultReturn resultReturn) {
    }

    /** The room's lock was found: the scan stops and the lock is connected to. */
    @Override
    public void onDeviceList(ScanResult scanResult, BluetoothPeripheral peripheral) {
        // The scan stops before the connect. The later onScanStopped then sees the connected
        // peripheral and reports nothing.
        bleHandler.stopScan();
        bleHandler.connectDevices(peripheral, 0, peripheral.getName());
    }

    @Override
    public void onEcuDeviceList(ScanResult scanResult, BluetoothPeripheral peripheral) {
    }

    /** The lock's nonce goes to the DRK backend, and the key it answers with goes to the lock. */
    @Override
    public void onNonce() {
        // The nonce comes from the lock's first notify packet. The DRK backend answers with the
        // key for that nonce.
        TestOpenRequest request = new TestOpenRequest(bleHandler.getConnectedPeripheral().getNonce(), door.getModule_id(), door.getMobile_key_id());
        drk((web, key, signature, date) -> web.openModule(key, signature, date, request), open -> {
            if (open != null && open.getData() != null && open.getData().getKey() != null) {
                bleHandler.sendPayload(open.getData().getKey());
            } else {
                // Disconnects without a key, so the lock is not left connected.
                bleHandler.resetAndDisconnect();
                openResult(ResultReturn.FAILURE);
            }
        });
    }

    /** The first answer ends the scan; the connection ends once the lock closes again or fails. */
    @Override
    public void onFeedback(String reason, boolean success) {
        // Only "opened" reaches the app. A later "closed" meets the already-reported scan.
        openResult(success ? ResultReturn.SUCCESS : ResultReturn.FAILURE);
        // After a successful opening the connection stays until the lock reports "closed".
        if (!success || "closed".equals(reason)) bleHandler.resetAndDisconnect();
    }

    @Override
    public void onScanStopped() {
        // A stop after a connection reports nothing here, because the lock's feedback decides the
        // outcome.
        if (bleHandler.getConnectedPeripheral() == null) openResult(ResultReturn.NOT_FOUND);
    }

    @Override
    public void onRetryCall(int status) {
        if (!Constants.IS_SCANNING_STOPPED) bleHandler.scan(door.getModule_id());
    }

    @Override
    public void onBatteryUpdate(String battery, String isOpen) {
        // Logged against the door being opened. The reply is ignored.
        BatteryRequests request = new BatteryRequests(battery, isOpen, door.getModule_id(), String.valueOf(door.getMobile_key_id()));
        drk((web, key, signature, date) -> web.batteryLevel(key, signature, date, request), logged -> {
        });
    }
}
