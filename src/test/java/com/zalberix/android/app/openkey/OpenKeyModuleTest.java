/*
 * Runs the OpenKey bridge module against a local OpenKeyBackend that is started fresh for each
 * test. The tests cover sign-in, SDK setup and key fetch, the Bluetooth scan that opens a lock,
 * the foreground service that carries the scan, and the failure paths. Module calls resolve their
 * Promise at once with a status map, and the real outcome arrives later as an OPEN_KEY_EVENT, so
 * the tests wait for events with await. signInWithKey keeps the order auth, then init, then get
 * key. Locks are faked with a shadow scan result and a simulated GATT connection.
 */
package com.zalberix.android.app.openkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeMap;
import com.miviza.backend.OpenKeyBackend;
import com.zalberix.android.app.MainApplication;
import com.zalberix.android.app.TheApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenKeyModuleTest {
    private final MainApplication application = TheApp.application();
    private OpenKeyBackend backend;
    private OpenKeyModule module;

    @Before
    public void start() throws IOException {
        backend = OpenKeyBackend.start();
        System.setProperty("openkey.url.DEV", backend.url());
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TheApp.host();
        module = TheApp.module(OpenKeyModule.class);
    }

    @After
    public void stopBackend() {
        // Stops the backend after each test, so the next test starts its own.
        backend.stop();
    }

    /** The OPEN_KEY_EVENTs so far, as "type status response". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Object event : TheApp.events("OPEN_KEY_EVENT")) {
            WritableNativeMap map = (WritableNativeMap) event;
            // An event without a status key reduces to its type alone. Any other event becomes
            // "type status response", for example "OPEN_KEY_AUTH_RESPONSE true ...", so it can be
            // matched by prefix.
            events.add(map.getString("type") + (map.hasKey("status") ? " " + map.getBoolean("status") + " " + map.getString("response") : ""));
        }
        return events;
    }

    private void await(String event) {
        // Lets TheApp run pending work until some event starts with the given prefix. A prefix
        // such as "OPEN_KEY_AUTH_RESPONSE true" therefore checks both the event type and its
        // success.
        TheApp.idleUntil(() -> events().stream().anyMatch(e -> e.startsWith(event)));
    }

    /** Signs the guest in, sets the SDK up and fetches the guest's key, as JavaScript does. */
    private void signInWithKey(String token) {
        Promise auth = new Promise();
        module.handleAuthOpenKey("partner-key", token, "DEV", auth);
        // Each step resolves at once with a map whose key and value are the same status text. The
        // backend's answer arrives only as the awaited event.
        assertEquals("Authenticating", ((WritableNativeMap) auth.value).getString("Authenticating"));
        await("OPEN_KEY_AUTH_RESPONSE true");
        Promise init = new Promise();
        module.handleInitOpenKey(init);
        assertEquals("Initializing", ((WritableNativeMap) init.value).getString("Initializing"));
        await("OPEN_KEY_INIT_RESPONSE true");
        Promise key = new Promise();
        module.handleGetKey(key);
        assertEquals("Fetching key", ((WritableNativeMap) key.value).getString("Fetching key"));
        // Only the event type is awaited here, so a failed fetch also returns, and callers check
        // the status themselves.
        await("OPEN_KEY_FETCH_RESPONSE");
    }

    /** A lock in range, advertising its room, that the scanner will report. */
    private BluetoothDevice lockInRange(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:01");
        // Builds one BLE advertising data structure. It holds a length byte that counts the type
        // byte plus the name, the type 0x09 for a complete local name, and then the ASCII name.
        // For "101" the bytes are {4, 0x09, '1', '0', '1'}.
        byte[] advertisement = new byte[name.length() + 2];
        advertisement[0] = (byte) (name.length() + 1);
        advertisement[1] = 0x09;
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, advertisement, 2, name.length());
        // The scan result carries RSSI -50 and timestamp 0. The address is fixed, so every call
        // returns the same device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
        return device;
    }

    @Test
    public void authenticatesInitialisesAndGetsTheGuestsKey() {
        // The guest token must be registered with the backend under the same partner key that
        // signInWithKey uses.
        backend.addGuest("partner-key", "guest-1", "ONITY", "ONITY-AUTH-1");
        Promise before = new Promise();
        module.deviceHasKeys(before);
        // Before sign-in, the device holds no key.
        assertEquals(false, before.value);
        signInWithKey("guest-1");
        assertTrue(events().contains("OPEN_KEY_FETCH_RESPONSE true SUCCESS GETTING KEYS"));
        Promise after = new Promise();
        module.deviceHasKeys(after);
        assertEquals(true, after.value);
    }

    @Test
    public void opensTheRoomsDoorUnderItsForegroundServiceUntilTheTimeout() {
        backend.addGuest("partner-key", "guest-1", "ONITY", "ONITY-AUTH-1");
        signInWithKey("guest-1");
        BluetoothDevice lock = lockInRange("101");
        // Bluetooth is still off, so this first attempt starts the system enable prompt instead of
        // scanning. The prompt carries NEW_TASK because it is started from the application rather
        // than from an activity.
        module.handleStartScanning("101", new Promise());
        Intent prompt = shadowOf(application).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Promise scanning = new Promise();
        module.handleStartScanning("101", scanning);
        // With Bluetooth on, scanning runs under OpenKeyForegroundService.
        assertEquals(OpenKeyForegroundService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        // Reporting a connection to the lock's device lets the scan go on to open it, and the
        // awaited event confirms that the lock opened.
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        await("OPEN_KEY_STOP_SCANNING true LOCK OPENED SUCCESSFULLY");
        assertTrue(events().contains("OPEN_KEY_START_SCANNING true Scanning"));
        // The service is not stopped as soon as the lock opens. It is stopped only after the main
        // looper has advanced ten seconds.
        assertNull(shadowOf(application).getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(OpenKeyForegroundService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());

        // Stopping by hand while a scan runs stops the service at once, without waiting for the
        // timeout.
        module.handleStartScanning("101", new Promise());
        Promise stopped = new Promise();
        module.handleStopScanning(stopped);
        assertEquals("Stop Scanning", ((WritableNativeMap) stopped.value).getString("Stop Scanning"));
        assertEquals(OpenKeyForegroundService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theForegroundServiceShowsItsScanNotification() {
        // Creating the service and starting it with start id 1 makes it post its foreground
        // notification on OpenKeyServiceChannel with id 123456.
        OpenKeyForegroundService service = Robolectric.buildService(OpenKeyForegroundService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("OpenKeyServiceChannel", notification.getChannelId());
        assertEquals("Mobile Key Service", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(123456, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void reportsAFailedSignInAnUnknownEnvironmentAndAsksForLocation() {
        Promise refused = new Promise();
        // "someone-else" is not a guest known to the backend, so authentication reports false.
        module.handleAuthOpenKey("partner-key", "someone-else", "DEV", refused);
        await("OPEN_KEY_AUTH_RESPONSE false");
        Promise unknown = new Promise();
        // The STAGING environment is rejected through the promise with code "-1".
        module.handleAuthOpenKey("partner-key", "guest-1", "STAGING", unknown);
        assertEquals("-1", unknown.code);
        Promise noKey = new Promise();
        // With no successful sign-in, fetching a key reports false.
        module.handleGetKey(noKey);
        await("OPEN_KEY_FETCH_RESPONSE false");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TheApp.host().onHostResume(activity);
        // With coarse location denied, the scan must ask the resumed activity for that permission
        // and start no service.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.handleStartScanning("101", new Promise());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(application).getNextStartedService());
    }
}
