/*
 * Drives one unlock against a scripted lock. Robolectric serves the SDK's BLE service and
 * permissions. The subclass starts unlocking with a key callback and one object that takes the
 * outcome callbacks. The lock advertises only after unlocking has begun, each idle of the main
 * looper runs the callbacks queued on it, and the bytes the lock received are printed at the end.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.oblevex.justinmobile.obscured.AccessPointUnlocker;
import com.oblevex.justinmobile.obscured.PlayedLock;
import com.oblevex.justinmobile.sdk.ble.DeviceFoundCallback;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.ble.KeyCallback;
import com.oblevex.justinmobile.sdk.ble.SuccessCallback;
import com.oblevex.justinmobile.sdk.ble.UnlockCallbacks;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.AuditRecord;
import com.oblevex.justinmobile.sdk.model.DigitalKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The oblevex BLE lock SDK as a host app uses it: a subclass of AccessPointUnlocker opens a lock
 * (protocol "0200", played through Robolectric's Bluetooth shadows) with the guest's digital key.
 */
@RunWith(RobolectricTestRunner.class)
public class OblevexUnlock {
    /** The host's unlocker. */
    static class DoorOpener extends AccessPointUnlocker {
        DoorOpener(Context context) {
            super(context);
        }

        /**
         * Passes the unlocker's own getUnlockParams, so the test chooses only the key source and
         * the callbacks.
         */
        void open(KeyCallback keys, UnlockCallbacks callbacks) {
            startUnlocking(keys, callbacks, getUnlockParams());
        }
    }

    /**
     * One object serves as the unlock, success and device-found callback, so all three kinds print
     * from one place.
     */
    static class Outcome implements UnlockCallbacks, SuccessCallback, DeviceFoundCallback {
        @Override
        public void onDeviceFound() {
            System.out.println("Lock found, connecting");
        }

        @Override
        public void onSuccess(AuditRecord auditRecord) {
            System.out.println("Unlocked: result " + auditRecord.getResultCode() + ", audit record " + auditRecord.getData());
        }

        @Override
        public void onFailure(JustinException exception) {
            System.out.println("Failed with code " + exception.getCode());
        }
    }

    @Test
    public void unlock() {
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the service the unlocker binds and the permissions it checks
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        // Registers this service's binder as the answer to bindService for the JustinBleService
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JustinBleService.class), service.onBind(new Intent()));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PlayedLock lock = new PlayedLock("00:11:22:33:44:55", "0200", (byte) 1, true);

        DoorOpener opener = new DoorOpener(app);
        // Runs work already queued on the main looper, such as a pending service connection,
        // before unlocking starts.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Unlocking: scanning for locks");
        // The key callback receives the installation and unit ids and returns the key that
        // PlayedLock supplies.
        opener.open(params -> {
            System.out.println("Key asked for installation " + params.getInstallationId() + ", unit " + params.getUnitId());
            return new DigitalKey("guest-key", PlayedLock.keyData());
        }, new Outcome());
        // Advertising comes after open, so the scan that open starts can see the lock.
        lock.advertise(-40);
        // Runs the callbacks queued by the advertisement before the written bytes are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The phone wrote to the lock: " + lock.written);
    }
}
