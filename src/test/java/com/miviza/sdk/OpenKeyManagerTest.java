/*
 * Runs OpenKeyManager end to end under Robolectric against a local OpenKeyBackend, started before
 * each test and reached through the openkey.url.DEV system property. Every callback is turned into
 * a string in events, and tests compare those strings either at once, for results that arrive
 * before the call returns, or through await, which pumps the main looper until the event shows up.
 * The usual order is init and authenticate, then initialize, getKey and startScanning, with locks
 * simulated through Robolectric's Bluetooth shadows: a scan result, a GATT connection and, for DRK
 * locks, a service exchanging notifications and writes.
 */
package com.miviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.miviza.backend.OpenKeyBackend;
import com.miviza.sdk.api.response.session.SessionResponse;
import com.miviza.sdk.enums.EnvironmentType;
import com.miviza.sdk.interfaces.OpenKeyCallBack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenKeyManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final OpenKeyManager manager = OpenKeyManager.getInstance();
    /**
     * JUnit makes a new instance for each test, so events starts empty every time; tests that
     * switch guests midway clear it themselves.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback becomes a fixed-format string, e.g. sessionResponse turns into "session
     * <vendor> <mobile key status>", which is what the assertions spell out.
     */
    private final OpenKeyCallBack callBack = new OpenKeyCallBack() {
        public void isKeyAvailable(boolean isAvailable, String message) {
            events.add("key " + isAvailable + " " + message);
        }

        public void initializationFailure(String message) {
            events.add("init false " + message);
        }

        public void initializationSuccess() {
            events.add("init true");
        }

        public void fetchDrkSubModules(ArrayList<String> modules) {
            events.add("modules " + modules);
        }

        public void stopScan(boolean isSuccessful, String message) {
            events.add("stop " + isSuccessful + " " + message);
        }

        public void sessionResponse(SessionResponse session) {
            events.add("session " + session.getLockVendor() + " " + session.getMobileKeyStatus());
        }

        public void sessionFailure(String errorMessage, String errorCode) {
            events.add("session failed " + errorMessage + " " + errorCode);
        }

        public void getOKCandOkModuleMobileKeysResponse(ArrayList<String> rooms, Boolean isKeyAvailable) {
            events.add("rooms " + rooms + " " + isKeyAvailable);
        }
    };
    private OpenKeyBackend backend;

    @Before
    public void startBackend() throws IOException {
        backend = OpenKeyBackend.start();
        // The property name ends in DEV to match EnvironmentType.DEV used by authenticate,
        // pointing that environment at the local backend.
        System.setProperty("openkey.url.DEV", backend.url());
        // Granted before each test, since scanning and connecting on Android 12 and later need
        // these runtime permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls for up to five seconds, idling the main looper every 5 ms so callbacks posted there
     * run; the final assertion prints events, so a timeout shows what did arrive.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    private void await(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    /**
     * Uses the same partner key that every test passes to addGuest, and always the DEV
     * environment.
     */
    private void authenticate(String token) {
        manager.init(app, "partner-key");
        manager.authenticate(token, callBack, EnvironmentType.DEV);
    }

    /** A lock in range, advertising its name, that the scanner will report. */
    private BluetoothDevice lockInRange(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // One AD structure: a length byte counting the type byte and the name, type 0x09 for the
        // complete local name, then the ASCII name; "101" gives 04 09 31 30 31.
        byte[] advertisement = new byte[name.length() + 2];
        advertisement[0] = (byte) (name.length() + 1);
        advertisement[1] = 0x09;
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, advertisement, 2, name.length());
        // The scan result carries RSSI -50 and timestamp 0, and the shadow scanner reports it once
        // scanning starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
        return device;
    }

    @Test
    public void authenticatesAndPersonalisesTheDevice() throws Exception {
        backend.addGuest("partner-key", "guest-1", "ONITY", "");
        authenticate("guest-1");
        // The first session reports mobile key status 1; after initialize succeeds, authenticating
        // again reports 2.
        await("session ONITY 1");
        manager.initialize(callBack);
        await("init true");
        authenticate("guest-1");
        await("session ONITY 2");
    }

    @Test
    public void refusesASessionWithoutApiKeyOrForAnUnknownToken() throws Exception {
        backend.addGuest("partner-key", "guest-1", "ONITY", "");
        manager.init(app, "");
        manager.authenticate("guest-1", callBack, EnvironmentType.DEV);
        // An empty API key fails at once: the single event, with code -1, is already there when
        // authenticate returns, while the unknown token needs await for the backend's 401.
        assertEquals(List.of("session failed API KEY NOT FOUND -1"), events);
        authenticate("someone-else");
        await("session failed Invalid token 401");
    }

    @Test
    public void getsAnOnityKeyOnlyWhenTheGuestHasOne() throws Exception {
        backend.addGuest("partner-key", "with-key", "ONITY", "ONITY-AUTH-1");
        backend.addGuest("partner-key", "without-key", "ONITY", "");
        authenticate("with-key");
        await("session ONITY 1");
        manager.initialize(callBack);
        await("init true");
        manager.getKey(callBack);
        // getKey reports its result before it returns, so the last event is read straight away;
        // the guest without the fourth addGuest value gets the failure instead.
        assertEquals("key true SUCCESS GETTING KEYS", events.get(events.size() - 1));

        // Clearing events lets the second guest's run be checked on its own, on the same manager.
        events.clear();
        authenticate("without-key");
        await("session ONITY 1");
        manager.initialize(callBack);
        await("init true");
        manager.getKey(callBack);
        assertEquals("key false FAILED GETTING KEYS", events.get(events.size() - 1));
    }

    @Test
    public void opensAnOnityDoorOnceBluetoothIsOn() throws Exception {
        OpenKeyBackend.Guest guest = backend.addGuest("partner-key", "guest-1", "ONITY", "ONITY-AUTH-1");
        authenticate("guest-1");
        await("session ONITY 1");
        manager.initialize(callBack);
        await("init true");
        manager.getKey(callBack);
        manager.startScanning(callBack, "101");
        // The adapter has not been enabled yet, so scanning fails at once with the Bluetooth-off
        // message.
        assertEquals("stop false Bluetooth connection error or BT is turned off.", events.get(events.size() - 1));

        // lockInRange also turns the adapter on, so the second attempt finds the advertised lock.
        BluetoothDevice lock = lockInRange("101", "00:11:22:33:44:01");
        manager.startScanning(callBack, "101");
        // No GATT services are set up here; the connection change alone leads to the opened
        // callback, checked without waiting.
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("stop true LOCK OPENED SUCCESSFULLY", events.get(events.size() - 1));
        // The backend then records an event with value 1 for this guest.
        await(() -> guest.events.contains(1));
    }

    @Test
    public void listsThePersonalisedDrkDevice() throws Exception {
        OpenKeyBackend.Guest guest = backend.addGuest("partner-key", "guest-1", "DRK", "");
        authenticate("guest-1");
        await("session DRK 1");
        manager.initialize(callBack);
        await("init true");
        // The first initialize registers one device, and a second initialize still leaves one, so
        // repeating it does not add a device.
        assertEquals(1, guest.devices.size());
        manager.initialize(callBack);
        // Waiting for two init true events makes sure the second initialize finished before the
        // count is checked.
        await(() -> events.stream().filter("init true"::equals).count() == 2);
        assertEquals(1, guest.devices.size());
    }

    @Test
    public void opensADrkDoorWithTheKeyTheBackendGivesForTheNonce() throws Exception {
        OpenKeyBackend.Guest guest = backend.addGuest("partner-key", "guest-1", "DRK", "");
        // Room 7 has number 201 and advertises under the module name M-201.
        guest.addRoom(7, "201", "M-201");
        authenticate("guest-1");
        await("session DRK 1");
        // No initialize here; getKey alone fetches the modules and rooms, and the exact event list
        // pins their order.
        manager.getKey(callBack);
        await("key true SUCCESS GETTING KEYS");
        assertEquals(List.of("session DRK 1", "modules [M-201]", "rooms [201] true", "key true SUCCESS GETTING KEYS"), events);

        // The lock advertises M-201 while scanning asks for room 201, so the manager has to map
        // the room to its module name to reach it.
        BluetoothDevice lock = lockInRange("M-201", "00:11:22:33:44:02");
        manager.startScanning(callBack, "201");
        // The GATT connection is opened asynchronously, so the test waits until the shadow device
        // holds one before wiring services into it.
        await(() -> !shadowOf(lock).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        // A primary service with a notify characteristic, carrying the standard 0x2902 client
        // configuration descriptor, and a writable one, added as discoverable so service discovery
        // after the connection finds both.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("eee20001-5242-4c88-9e57-86b154322679"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("eee20003-5242-4c88-9e57-86b154322679"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString("eee20002-5242-4c88-9e57-86b154322679"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idling runs the connection and discovery callbacks before the first notification
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // A four-byte notification starts the exchange; the reply shows up as the GATT's latest
        // write.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, new byte[]{0x12, 0x34, 0x56, 0x78});
        // 0300, the 32-byte key the backend signed for the nonce, and the CRC
        await(() -> shadowOf(gatt).getLatestWrittenBytes().length == 38);
        assertEquals(0x03, shadowOf(gatt).getLatestWrittenBytes()[0]);
        // This notification leads to the opened callback.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, new byte[]{0x03, 0x00, 0x11, (byte) 0x80});
        await("stop true LOCK OPENED SUCCESSFULLY");
        // The next one produces a single battery log entry at the backend, whose battery field is
        // the hex of the last two bytes, 5a00, and whose open_result is true.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, new byte[]{0x03, 0x00, 0x11, 0x00, 0x5a, 0x00});
        await(() -> guest.batteryLog.size() == 1);
        assertEquals("5a00", guest.batteryLog.get(0).get("battery").getAsString());
        assertEquals("true", guest.batteryLog.get(0).get("open_result").getAsString());
    }

    @Test
    public void reportsAnUnknownRoomAndABackendThatIsDown() throws Exception {
        backend.addGuest("partner-key", "guest-1", "DRK", "").addRoom(7, "201", "M-201");
        authenticate("guest-1");
        await("session DRK 1");
        manager.getKey(callBack);
        await("key true SUCCESS GETTING KEYS");
        // A room with no key fails at once with Door not found.
        manager.startScanning(callBack, "999");
        assertEquals("stop false Door not found.", events.get(events.size() - 1));

        // Once the backend is down the key fetch fails, and although the earlier fetch succeeded,
        // scanning for 201 then reports NO KEY FOUND.
        backend.stop();
        manager.getKey(callBack);
        await("key false FAILED GETTING KEYS");
        manager.startScanning(callBack, "201");
        assertEquals("stop false NO KEY FOUND", events.get(events.size() - 1));
    }
}
