package com.telmerex.mobile.sdk.services.nfc.hce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.hce.IHceCallback;
import com.telmerex.mobile.sdk.hce.IHceService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service the SDK binds for card emulation: it hands the APDUs that ApduService gets from a
 * reader, and the end of the link, to the registered callbacks, and sends their answers back
 * through ApduService.
 */
public class HceService extends Service {

    /**
     * Static so ApduService's static calls reach callbacks from any binding. Copy-on-write lets
     * the loops below remove dead callbacks while iterating.
     */
    private static final List<IHceCallback> callbacks = new CopyOnWriteArrayList<>();

    private final IHceService.Stub binder = new IHceService.Stub() {
        @Override
        public void registerCallback(IHceCallback callback) {
            // Null and already registered callbacks are ignored, so no callback gets the same APDU
            // twice.
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void sendApdu(byte[] apdu) {
            ApduService running = ApduService.running;
            // With no running ApduService, the answer is dropped without an error.
            if (running != null) {
                running.sendResponseApdu(apdu);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static void received(byte[] apdu) {
        for (IHceCallback callback : callbacks) {
            try {
                callback.onApduReceived(apdu);
            } catch (RemoteException gone) {
                // A callback whose process is gone is dropped; the rest still get the APDU.
                callbacks.remove(callback);
            }
        }
    }

    static void deactivated(int reason) {
        for (IHceCallback callback : callbacks) {
            try {
                callback.onDeactivated(reason);
            } catch (RemoteException gone) {
                // Same as received: dead callbacks are removed, the others still told.
                callbacks.remove(callback);
            }
        }
    }
}
