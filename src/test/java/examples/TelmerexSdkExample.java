/*
 * Runs the SDK against a loopback backend in one test, printing rather than asserting.
 * Registration events go to the events field and are read by next(), which idles the main looper
 * between short polls. RF events go to a local queue read with plain timed polls. The backend's
 * certificate is pinned through two private fields reached by reflection, and each backend step is
 * followed by a read of the event it should produce.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.telmerex.backend.TelmerexBackend;
import com.telmerex.mobile.sdk.api.TelmerexSdk;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.LcIdMode;
import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.NotificationType;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfState;
import com.telmerex.mobile.sdk.impl.TelmerexSdkImpl;
import com.telmerex.mobile.sdk.session.Backend;

import java.lang.reflect.Field;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The telmerex SDK (README): gets the SDK from a Robolectric context, adds a registration listener,
 * starts it against the loopback backend (stubs/com/telmerex/backend) and lists its Neon files by
 * state; registers with the PIN the backend sent, queues an LC message for the backend, and asks it
 * to synchronise, which brings the files the backend deploys and takes the message. With Bluetooth
 * on, it switches the BLE central interface on and off, which the RF listener hears about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelmerexSdkExample {
    /**
     * Filled by the registration listener and drained by next(). LinkedBlockingQueue is
     * thread-safe, so events may arrive from any thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        // Started first, since its URL and certificate are handed to the SDK below.
        TelmerexBackend backend = TelmerexBackend.start();
        System.out.println("Backend on " + backend.url());
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth is turned on in the shadow adapter and the scan and connect permissions are
        // granted, so the BLE central steps at the end run with both.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(app);
        System.out.println("SDK: " + sdk.getClass().getName() + ", started: " + sdk.isStarted());

        sdk.addRegistrationListener(new ConnectionListener() {
            public void backendSynchronizeDoneEvent(ApiError status) { events.add("synchronisation done: " + status); }
            public void backendSynchronizeStartEvent() { events.add("synchronisation started"); }
            public void backendRegistrationInitializedEvent(ApiError status) { events.add("registration started: " + status); }
            public void backendRegistrationFinishedEvent(ApiError status) { events.add("registration finished: " + status); }
        });
        System.out.println("Registration listener added");
        // A separate queue keeps RF events out of what next() reads.
        final BlockingQueue<String> rf = new LinkedBlockingQueue<>();
        sdk.addSdkListener(new LogListener() {
            public void rfInterfaceActivatedEvent(long timeStamp, LcIdMode mode, RfInterface rfInterface) { rf.add(rfInterface + " activated with " + mode); }
            public void rfInterfaceChangeEvent(RfInterface rfInterface, RfState state) {
                // Only BLE_CENTRAL state changes are kept, while activated and deactivated events
                // are kept for any interface.
                if (rfInterface == RfInterface.BLE_CENTRAL) rf.add(rfInterface + " is " + state);
            }
            public void rfInterfaceDeactivatedEvent(long timeStamp, LcIdMode mode, RfInterface rfInterface) { rf.add(rfInterface + " deactivated"); }
        });
        System.out.println("RF listener added");

        sdk.updateDeviceInfo(1001, backend.url(), "api-key", "plugin-key");
        // The SDK pins its backend's certificates; the loopback backend's own is pinned the same way.
        Field engine = TelmerexSdkImpl.class.getDeclaredField("engine");
        engine.setAccessible(true);
        Object core = engine.get(sdk);
        Field client = core.getClass().getDeclaredField("backend");
        client.setAccessible(true);
        ((Backend) client.get(core)).setCertificateValidation(true, new Certificate[]{backend.certificate()});
        System.out.println("Started: " + sdk.isStarted() + ", registered: " + sdk.isRegistered());
        for (FileState state : FileState.values()) {
            System.out.println("Neon files " + state + ": " + sdk.getFilesByState(state));
        }

        sdk.sendPushToken("alice@example.org", NotificationType.EMAIL, "push-token", PushType.FCM);
        System.out.println("Listener told: " + next());
        // The backend records the PIN it sent to each address; the test reads it back from there.
        String pin = backend.pinSentTo("alice@example.org");
        System.out.println("PIN the backend e-mailed: " + pin);
        sdk.registerToken(pin);
        System.out.println("Listener told: " + next());
        System.out.println("Registered: " + sdk.isRegistered());

        backend.deploy("alice@example.org", "{defaultName: 'main-door', expiry: 1767225600000, revision: 1, targetPlugin: 'PL1'}");
        backend.deploy("alice@example.org", "{defaultName: 'garage', expiry: 1767225600000, revision: 1, targetPlugin: 'PL1'}");
        sdk.sendLcMessageToBackend("hello backend".getBytes());
        System.out.println("LC messages queued for the backend: " + sdk.getFileCount());
        sdk.stop();
        // Two events are read after stop(). next() gives "nothing" for one that does not arrive in
        // time.
        System.out.println("Listener told: " + next());
        System.out.println("Listener told: " + next());
        // Each entry is cast to NeonFileInfo to read its name; an entry of another type would
        // throw ClassCastException.
        for (Object file : sdk.getFilesByState(FileState.DEPLOYED)) {
            System.out.println("Deployed Neon file: " + ((NeonFileInfo) file).getDefaultName());
        }
        System.out.println("LC messages queued for the backend: " + sdk.getFileCount());
        for (JsonObject message : backend.lcMessagesFrom("alice@example.org")) {
            // The backend keeps each payload as Base64 in its data field, so decoding gives back
            // the bytes sent, here "hello backend".
            System.out.println("The backend got LC message: " + new String(Base64.getDecoder().decode(message.get("data").getAsString())));
        }

        // poll waits up to five seconds and gives null, printed as "null", when no RF event has
        // come.
        System.out.println("RF listener told: " + rf.poll(5, TimeUnit.SECONDS));
        System.out.println("BLE central available: " + sdk.isRfInterfaceAvailable(RfInterface.BLE_CENTRAL));
        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
        System.out.println("BLE central switched on, active: " + sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
        System.out.println("RF listener told: " + rf.poll(5, TimeUnit.SECONDS) + "; " + rf.poll(5, TimeUnit.SECONDS));
        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, false);
        System.out.println("BLE central switched off, active: " + sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
        System.out.println("RF listener told: " + rf.poll(5, TimeUnit.SECONDS) + "; " + rf.poll(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();
    }

    /** The listener's next event; the main looper, where the HTTP answers arrive, runs meanwhile. */
    private String next() throws InterruptedException {
        // Up to 300 rounds of idling plus a 20 ms poll, about 6,000 ms of polling before giving
        // up.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        // A sentinel string, so a missing event is printed instead of failing the test.
        return "nothing";
    }
}
