/*
 * Runs the unlocker end to end against a PlayedLock. Most tests build the lock, bind a host with
 * both Bluetooth permissions, start an unlock, send one advertisement and idle the main looper so
 * the whole exchange plays out. events records the order of callbacks and asked records each key
 * request, and the tests assert on both. The @Before method resets static state that would
 * otherwise carry over from one test to the next within the same JVM.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.oblevex.justinmobile.sdk.ble.DeviceFoundCallback;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.ble.KeyCallback;
import com.oblevex.justinmobile.sdk.ble.SuccessCallback;
import com.oblevex.justinmobile.sdk.ble.UnlockCallbacks;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.AuditRecord;
import com.oblevex.justinmobile.sdk.model.DigitalKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unlocking as a host does it: a subclass of AccessPointUnlocker, the service bound, the lock played
 * through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessPointUnlockerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends one line here; only failure lines carry the caller's prefix, so the
     * tests can tell apart refusals sent to different starts.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One "installationId/unitId" entry per key request; a "0100" lock supplies no IDs, so its
     * entry reads "null/null".
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Set by the most recent onSuccess and read by auditData, so auditData is only valid after a
     * success.
     */
    private AuditRecord audit;

    /** The host: it unlocks with the SDK's default parameters. */
    static class Host extends AccessPointUnlocker {
        Host(Context context) {
            super(context);
        }

        void unlock(KeyCallback keys, UnlockCallbacks callbacks) {
            // Passes the SDK's default unlock parameters straight through, so only the keys and
            // the callbacks vary between tests.
            startUnlocking(keys, callbacks, getUnlockParams());
        }
    }

    /**
     * A single object implements all three callback interfaces, so one instance passed as
     * UnlockCallbacks also receives the success and device-found calls.
     */
    private class Callbacks implements UnlockCallbacks, SuccessCallback, DeviceFoundCallback {
        private final String caller;

        Callbacks(String caller) {
            this.caller = caller;
        }

        @Override
        public void onFailure(JustinException exception) {
            events.add(caller + "failure " + exception.getCode());
        }

        @Override
        public void onSuccess(AuditRecord auditRecord) {
            audit = auditRecord;
            events.add("success " + auditRecord.getResultCode());
        }

        @Override
        public void onDeviceFound() {
            events.add("device found");
        }
    }

    /**
     * The empty prefix makes the first start's failures read as plain "failure 402" and so on.
     */
    private final Callbacks callbacks = new Callbacks("");

    private KeyCallback keys(byte[] keyData) {
        // Logs the parameters each request brings, then always returns key id "key-1" with the
        // given data, whichever lock asked.
        return params -> {
            asked.add(params.getInstallationId() + "/" + params.getUnitId());
            return new DigitalKey("key-1", keyData);
        };
    }

    /** A fresh process: nothing running, no connection kept from an earlier test; the service bindable. */
    @Before
    public void freshProcess() throws Exception {
        // Clears the BLE backend flag, which lives in a static store and would otherwise still be
        // set by an earlier test's unlock.
        BackendStateStore.Companion.setState(BackendType.BLE, false);
        // The connection map is a private static field, so reflection is the only way to clear it
        // between tests.
        Field connections = ConnectionFactory.class.getDeclaredField("connections");
        connections.setAccessible(true);
        ((Map<?, ?>) connections.get(null)).clear();
        // setupService creates the service and runs its onCreate; its binder is then registered so
        // that a bindService call for that component receives it.
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JustinBleService.class), service.onBind(new Intent()));
    }

    private Host boundHost() {
        // Both permissions are granted before construction, because the constructor throws when
        // either one is missing (see the permissions test).
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Host host = new Host(app);
        // Idling runs the service-connection callback that bindService queued on the main looper,
        // so the host is bound before unlock is called.
        idle();
        return host;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String auditData() throws Exception {
        // The audit is Base64 of a JSON object carrying "version" and "data"; "data" is itself
        // Base64 and is returned as hex so the tests can compare it against repeated byte
        // patterns.
        JSONObject json = new JSONObject(new String(Base64.decode(audit.getData(), Base64.NO_WRAP)));
        assertEquals("v1", json.getString("version"));
        return ByteUtils.INSTANCE.bytesToHex(Base64.decode(json.getString("data"), Base64.NO_WRAP));
    }

    @Test
    public void unlocksAVersion0100LockAndReturnsItsAudit() throws Exception {
        // Arguments: BLE address, protocol version, the lock's verdict byte (1 means accepted),
        // and whether it accepts connections.
        PlayedLock lock = new PlayedLock("00:11:22:33:44:01", "0100", (byte) 1, true);
        Host host = boundHost();
        host.unlock(keys(PlayedLock.keyData()), callbacks);
        lock.advertise(-40);
        // Idling delivers the scan result and then every GATT step the lock posts to the main
        // looper, in order.
        idle();

        assertEquals(List.of("device found", "success 1"), events);
        assertEquals(List.of("null/null"), asked);
        // The first write is 0x02 followed by the 12-byte IDD and token. The second is 0x04
        // followed by the encrypted nonce; its body is taken from the recorded write itself, so
        // only the 0x04 prefix is checked here.
        assertEquals(List.of("02" + "11".repeat(12), "04" + lock.written.get(1).substring(2)), lock.written);
        // the key block is the first 13 bytes of the lock's nonce, the data block the lock's audit
        assertEquals("44".repeat(13) + "55".repeat(16), auditData());
    }

    @Test
    public void unlocksAVersion0200LockThatReadsTheKeyAndWritesItsAudit() throws Exception {
        PlayedLock lock = new PlayedLock("00:11:22:33:44:02", "0200", (byte) 1, true);
        Host host = boundHost();
        host.unlock(keys(PlayedLock.keyData()), callbacks);
        lock.advertise(-40);
        idle();

        assertEquals(List.of("device found", "success 1"), events);
        // These are the hex forms of the installation and unit IDs the "0200" lock sends in its
        // version info, so the key is requested for that lock.
        assertEquals(List.of("0102030405060708/00000101"), asked);
        // the app protocol, the room tag read, the audit written, the CLOSE
        assertEquals(List.of("C00101", "00" + ByteUtils.INSTANCE.bytesToHex("ROOM-101".getBytes()), "00", "00"), lock.written);
        // Unlike on "0100", the key block here is the lock's own 13-byte key block (0x66) rather
        // than part of a nonce.
        assertEquals("66".repeat(13) + "55".repeat(16), auditData());
    }

    @Test
    public void aKeyThatDoesNotDecodeFailsWith402() {
        PlayedLock lock = new PlayedLock("00:11:22:33:44:03", "0100", (byte) 1, true);
        Host host = boundHost();
        // With tlv's layout, C0 01 is tag 0 declaring a length of 1 with no value byte after it,
        // so the key data is cut short.
        host.unlock(keys(new byte[]{(byte) 0xC0, 0x01}), callbacks);
        lock.advertise(-40);
        idle();

        assertEquals(List.of("device found", "failure 402"), events);
        // Nothing is written, so the failure comes before the first write to the lock.
        assertEquals(List.of(), lock.written);
    }

    @Test
    public void aLockWhoseVersionInfoDoesNotParseFailsWith400() {
        PlayedLock lock = new PlayedLock("00:11:22:33:44:05", "0100", (byte) 1, true);
        // Four bytes are answered instead of the three that "0100" sends, one more than expected.
        lock.versionOverride = new byte[]{1, 0, 1, 0};
        boundHost().unlock(keys(PlayedLock.keyData()), callbacks);
        lock.advertise(-40);
        idle();

        assertEquals(List.of("device found", "failure 400"), events);
    }

    @Test
    public void aSecondStartIsRefusedWith401ToItsOwnCallerAndALockThatNeverAnswersEndsIn410() {
        // answers false makes connected return at once, so the GATT connection never completes.
        PlayedLock lock = new PlayedLock("00:11:22:33:44:04", "0100", (byte) 1, false);
        Host host = boundHost();
        host.unlock(keys(PlayedLock.keyData()), callbacks);
        lock.advertise(-40);
        // the same unlocker, then a second one, each with callbacks of its own
        host.unlock(keys(PlayedLock.keyData()), new Callbacks("same unlocker: "));
        new Host(app).unlock(keys(PlayedLock.keyData()), new Callbacks("second unlocker: "));
        idle();
        // Each refusal reaches only its own callbacks; the first start has so far reported only
        // that it found the device.
        assertEquals(List.of("device found", "same unlocker: failure 401", "second unlocker: failure 401"), events);

        // No event arrives by 9.9 s, but one does by 10.1 s, so the first start ends between those
        // two times after it began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900));
        assertEquals(3, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("failure 410", events.get(3));
        assertEquals(4, events.size());
        // it is over: a new start runs again
        host.unlock(keys(PlayedLock.keyData()), callbacks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("failure 410", events.get(events.size() - 1));
    }

    @Test
    public void missingBluetoothPermissionsGiveTheCodeOfTheSdkLevel() {
        // With neither permission granted the constructor throws 506; with only the scan
        // permission granted it throws 507.
        assertEquals(506, assertThrows(JustinException.class, () -> new Host(app)).getCode());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(507, assertThrows(JustinException.class, () -> new Host(app)).getCode());

        Host host = boundHost();
        // Revoking the connect permission after construction makes unlock report 507 through the
        // callbacks instead of throwing, and it does so before any device is found.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host.unlock(keys(PlayedLock.keyData()), callbacks);
        idle();
        assertEquals(List.of("failure 507"), events);
    }
}
