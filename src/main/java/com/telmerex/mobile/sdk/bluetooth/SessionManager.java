/*
 * Tracks Bluetooth reader sessions by device address and moves one chosen reader from an active
 * slot to a pending slot, reporting each outcome to a SessionListener. Device events come from the
 * ServiceConnector, which the constructor registers this object with. A found device is stored and
 * announced. A disconnected device is cleared from the pending slot, removed from the map and
 * announced as lost. activateSession moves the active reader to the pending slot, while failActive
 * and cancelAll end sessions by disconnecting them through the connector. A main-thread Handler
 * carries the timeout task, which fails the active session.
 */
package com.telmerex.mobile.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.lib.BleDevice;
import com.telmerex.mobile.sdk.connection.DeviceListener;
import com.telmerex.mobile.sdk.connection.ServiceConnector;
import com.telmerex.mobile.sdk.bluetooth2.BluetoothReader;
import com.telmerex.mobile.sdk.status.SessionError;

import java.util.HashMap;
import java.util.UUID;

public class SessionManager implements DeviceListener {

    private final ServiceConnector listener;
    private final SessionListener callback;
    /**
     * Maps a device address string to its BluetoothReader. Every read and write of the map holds
     * lock.
     */
    private final HashMap sessionsByAddress;
    /**
     * Key passed to every BluetoothReader this manager creates.
     */
    private final byte[] key;

    final Handler handler;
    final Runnable timeoutTask;

    private final Object lock = new Object();

    /**
     * Reader awaiting activation. activateSession moves it to pendingSession, and failActive
     * clears it after disconnecting.
     */
    private BluetoothReader activeSession;
    private BluetoothReader pendingSession;
    private int timeoutMillis;

    public SessionManager(ServiceConnector listener, byte[] key, SessionListener callback) {
        this.listener = listener;
        this.callback = callback;
        this.sessionsByAddress = new HashMap(10);
        // Cloned so later changes to the caller's array do not reach readers created here.
        this.key = key.clone();
        // Bound to the main looper, so timeoutTask and onTimeout run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };

        // From here on, found and disconnected events from the connector arrive in onDeviceFound
        // and onDeviceDisconnected.
        this.listener.setListener(this);
        this.timeoutMillis = 0;
        this.activeSession = null;
        this.pendingSession = null;
    }

    private BluetoothReader findByUuid(UUID uuid) {

        if(uuid == null) {
            return null;
        }

        synchronized (lock) {

            // Linear scan that returns the first reader whose UUID equals the argument.
            for (Object obj : sessionsByAddress.values()) {

                BluetoothReader reader = (BluetoothReader)obj;

                if(reader.getReaderUuid().equals(uuid)) {
                    return reader;
                }
            }
            return null;
        }
    }

    private BluetoothReader createBleSession(BluetoothDevice device) {
        BleDevice type = BleDevice.BLE_Central;
        return new BluetoothReader(device, this.key, type);
    }

    private BluetoothReader createSession(BluetoothDevice device, BleDevice type) {
        return new BluetoothReader(device, this.key, type);
    }

    private BluetoothReader findSession(BluetoothDevice device) {

        if(device == null) {
            return null;
        }

        synchronized (lock) {
            return
                    (BluetoothReader)sessionsByAddress.get(device.getAddress());
        }
    }

    private boolean registerDevice(BluetoothDevice device, BleDevice type) {

        if(device == null) {
            return false;
        }

        synchronized (lock) {

            BluetoothReader readerService = createSession(device, type);
            // put replaces any reader already stored under the same address, so a rediscovered
            // device gets a fresh session.
            sessionsByAddress.put(device.getAddress(), readerService);

            return true;
        }
    }

    private boolean removeDevice(BluetoothDevice device) {

        if(device == null) {
            return false;
        }

        synchronized (lock) {
            sessionsByAddress.remove(device.getAddress());
            return true;
        }
    }

    private void cancelTimeout() {
        // Removes any queued run of timeoutTask. It has no effect when none is queued.
        handler.removeCallbacks(timeoutTask);
    }

    private boolean stopSession(BluetoothReader session) {

        if(session == null) {
            return false;
        }

        boolean ok = this.listener.disconnect(session);

        if(ok) {
            // A successful disconnect is handled like a connector event: the pending slot is
            // cleared, the map entry is removed and onSessionLost is reported.
            onDeviceDisconnected(session.getDevice());
        }

        return ok;
    }

    private void onTimeout() {
        failActive(SessionError.Timeout);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

        // registerDevice fails only for a null device. The reader is then read back from the map
        // so the listener gets the stored instance.
        if( ! registerDevice(device, BleDevice.BLE_Unknown)) {
            return;
        }

        BluetoothReader myReader = getSession(device);

        this.callback.onSessionDiscovered(myReader);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

        BluetoothReader session = this.getSession(device);

        if(session == null) {
            return;
        }

        // Take care if this is the active or pending session
        if(activeSession != null) {
            session.equals(activeSession);
        }

        if(pendingSession != null) {

            if(session.equals(pendingSession)) {

                // The slot is cleared before stopSession because stopSession calls back into this
                // method, and the nested call must not enter this branch again.
                BluetoothReader toStop = pendingSession;
                pendingSession = null;
                stopSession(toStop);
            }
        }

        // Get rid of disconnected device
        if( ! removeDevice(device)) {
            return;
        }

        // Give app a hint
        this.callback.onSessionLost(session);
    }

    public BluetoothReader newSession(BluetoothDevice device, BleDevice type) {
        return createSession(device, type);
    }

    /**
     * Returns false when nothing is active, when the UUID is null or unknown, or when it belongs
     * to a different reader than the active one.
     */
    public boolean activateSession(UUID uuid) {

        if(activeSession == null) {
            return false;
        }

        BluetoothReader desired = findByUuid(uuid);

        if(desired == null) {
            return false;
        }

        // Only the active session is accepted
        if( ! activeSession.equals(desired)) {
            return false;
        }

        desired.markFailed();

        // Removes the queued timeout so the accepted session is not failed later by onTimeout.
        cancelTimeout();

        // Accept: the active session becomes the pending one
        pendingSession = activeSession;
        activeSession = null;

        return true;
    }

    public void checkConnection(BluetoothDevice device) {

        if(activeSession == null) {
            return;
        }

        // Builds a new BLE central reader for the device only to compare it with the active one
        // through equals.
        BluetoothReader session = createBleSession(device);

        // check if device is the active one
        if( ! activeSession.equals(session)) {
            return;
        }

        if ( ! listener.connect(session)) {
            // GeneralError falls to the default branch of failActive, so the reported reason is
            // "Unknown error".
            this.failActive(SessionError.GeneralError);
        }
    }

    public void cancelAll() {

        // Stop active session first
        if(activeSession != null) {
            // failActive reports "aborted by app" before any pending session is stopped.
            failActive(SessionError.AbortByApp);
        }

        if(pendingSession != null) {

            // Get rid of it
            BluetoothReader toStop = pendingSession;
            pendingSession = null;
            stopSession(toStop);
        }
    }

    public BluetoothReader getSession(BluetoothDevice device) {
        return findSession(device);
    }

    public boolean isActiveDevice(BluetoothDevice device) {

        if(activeSession == null) {
            return false;
        }

        return activeSession.getDevice().equals(device);
    }

    private void failActive(SessionError error) {

        if(activeSession == null) {
            return;
        }

        cancelTimeout();

        BluetoothReader failed = activeSession;
        // Cleared before stopSession so the nested disconnect handling sees no active session.
        activeSession = null;
        stopSession(failed);

        String reason = "Unknown error";

        switch(error) {
            case Timeout:
                // Example: with timeoutMillis 5000 the reason reads "timeout of 5000 milliseconds
                // reached".
                reason = "timeout of " + timeoutMillis + " milliseconds reached";
                break;
            case AbortByApp:
                reason = "aborted by app";
                break;
            default:
                break;
        }

        callback.onSessionFailed(failed, error, reason);
    }

}
