package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.telmerex.mobile.sdk.api.TelmerexSdk;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.LcIdMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfState;
import com.telmerex.mobile.sdk.impl.TelmerexSdkImpl;
import com.telmerex.mobile.sdk.store.Storage;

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
 * starts it and lists its Neon files by state; then asks it to synchronise, which the listener
 * hears about. With Bluetooth on, it switches the BLE central interface on and off, which the RF
 * listener hears about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelmerexSdkExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // RF interfaces are for registered devices: here the registration is one stored as the SDK
        // stores one, until the backend part registers the device through its backend.
        Storage storage = new Storage(app, null);
        storage.initialize();
        storage.storeMobileAppId(1001);
        storage.storeClientId("example-instance");
        storage.storeData("registration-key");
        storage.storePushToken("push-token");
        storage.storeStoredFlag(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(app);
        System.out.println("SDK: " + sdk.getClass().getName() + ", started: " + sdk.isStarted());

        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        sdk.addRegistrationListener(new ConnectionListener() {
            public void backendSynchronizeDoneEvent(ApiError status) { events.add("synchronisation done: " + status); }
            public void backendSynchronizeStartEvent() { events.add("synchronisation started"); }
            public void backendRegistrationInitializedEvent(ApiError status) { events.add("registration started: " + status); }
            public void backendRegistrationFinishedEvent(ApiError status) { events.add("registration finished: " + status); }
        });
        System.out.println("Registration listener added");
        final BlockingQueue<String> rf = new LinkedBlockingQueue<>();
        sdk.addSdkListener(new LogListener() {
            public void rfInterfaceActivatedEvent(long timeStamp, LcIdMode mode, RfInterface rfInterface) { rf.add(rfInterface + " activated with " + mode); }
            public void rfInterfaceChangeEvent(RfInterface rfInterface, RfState state) {
                if (rfInterface == RfInterface.BLE_CENTRAL) rf.add(rfInterface + " is " + state);
            }
            public void rfInterfaceDeactivatedEvent(long timeStamp, LcIdMode mode, RfInterface rfInterface) { rf.add(rfInterface + " deactivated"); }
        });
        System.out.println("RF listener added");

        sdk.updateDeviceInfo(1001, "http://127.0.0.1:8080/", "api-key", "plugin-key");
        System.out.println("Started: " + sdk.isStarted() + ", registered: " + sdk.isRegistered());
        for (FileState state : FileState.values()) {
            System.out.println("Neon files " + state + ": " + sdk.getFilesByState(state));
        }

        sdk.stop();
        System.out.println("Listener told: " + events.poll(5, TimeUnit.SECONDS));

        System.out.println("RF listener told: " + rf.poll(5, TimeUnit.SECONDS));
        System.out.println("BLE central available: " + sdk.isRfInterfaceAvailable(RfInterface.BLE_CENTRAL));
        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
        System.out.println("BLE central switched on, active: " + sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
        System.out.println("RF listener told: " + rf.poll(5, TimeUnit.SECONDS) + "; " + rf.poll(5, TimeUnit.SECONDS));
        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, false);
        System.out.println("BLE central switched off, active: " + sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
        System.out.println("RF listener told: " + rf.poll(5, TimeUnit.SECONDS) + "; " + rf.poll(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
