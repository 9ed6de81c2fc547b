/*
 * Keeps the authorization code only in fields of the shared instance, so it is gone after
 * resetSharedFramework or a new initFramework, whereas the real framework takes a database
 * password to store what it holds.
 */
package com.utc.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for Onity's DirectKey framework (trframework), which is not served as a jar. It keeps
 * the authorization code it is given, finds nearby locks with Android's BLE scanner and "opens"
 * one by connecting to it over GATT. It has no Onity server (a sync succeeds once authorized) and
 * no lock protocol.
 */
public class TRFramework {
    public interface DKPrimaryOpenDelegate {
        void onDKPrimaryOpenComplete(DKPrimaryOpenResponse response);
    }

    public interface TRErrorDelegate {
        void onErrorDelegate(TRError error);
    }

    private static TRFramework shared;
    private final Context context;
    private String authorizationCode;
    private ScanCallback scan;
    private TRDiscoveryRequest discovery;

    private TRFramework(Context context) {
        this.context = context;
    }

    public static TRError initFramework(Context context, String password) {
        if (context == null || password == null || password.isEmpty()) {
            return new TRError(TRFrameworkError.TRFrameworkErrorInvalidParam, "A context and a database password are needed");
        }
        shared = new TRFramework(context.getApplicationContext());
        return null;
    }

    public static TRFramework sharedInstance() {
        return shared;
    }

    public static TRError resetSharedFramework(Context context) {
        shared = null;
        return null;
    }

    public boolean isAuthorized() {
        return authorizationCode != null;
    }

    public void removeAuthorizations(TRErrorDelegate delegate) {
        authorizationCode = null;
        delegate.onErrorDelegate(null);
    }

    /**
     * Any non-empty code authorizes at once and the environment and password go unused; the real
     * framework checks the code with its server.
     */
    public void setAuthorizationCode(String code, String environment, String password, TRErrorDelegate delegate) {
        if (code == null || code.isEmpty()) {
            delegate.onErrorDelegate(new TRError(TRFrameworkError.TRFrameworkErrorInvalidParam, "No authorization code"));
        } else {
            authorizationCode = code;
            delegate.onErrorDelegate(null);
        }
    }

    public void requestSyncWithServer(TRSyncRequest request) {
        request.syncCompleted.onErrorDelegate(isAuthorized() ? null
                : new TRError(TRFrameworkError.TRFrameworkErrorInvalidApiCall, "Not authorized"));
    }

    /** Each scan result that is new adds a device, and the whole list goes to the delegate. */
    public void startDiscovery(TRDiscoveryRequest request) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TRDiscoveryRequest.TRDiscoveryDelegate delegate = request.delegate;
        if (adapter == null) {
            delegate.discoveryError(false, new TRError(TRFrameworkError.TRFrameworkErrorBTLENotSupported, "Bluetooth LE is not supported"));
            return;
        }
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            delegate.discoveryError(false, new TRError(TRFrameworkError.TRFrameworkErrorBTLEOff, "Bluetooth is off"));
            return;
        }
        ArrayList<TRDevice> devices = new ArrayList<>();
        discovery = request;
        scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                for (TRDevice device : devices) {
                    if (device.device.equals(result.getDevice())) return;
                }
                devices.add(new TRDevice(result));
                delegate.nearbyDevicesChanged(new ArrayList<>(devices));
            }

            @Override
            public void onScanFailed(int errorCode) {
                delegate.discoveryError(false, new TRError(TRFrameworkError.TRFrameworkErrorDiscoveryCancelled, "Scan failed: " + errorCode));
            }
        };
        delegate.discoveryStarted();
        scanner.startScan(scan);
    }

    public void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scan == null) return;
        if (adapter != null && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(scan);
        }
        scan = null;
        discovery.delegate.discoveryEnded();
    }

    /** The lock counts as opened once a GATT connection to it is made; a failed connection is an error. */
    public void primaryOpen(DKPrimaryOpenRequest request, DKPrimaryOpenDelegate delegate) {
        // The PIN authentication in the request is never sent to the lock, while the real
        // framework authenticates the open with it.
        request.device.device.connectGatt(context, false, new BluetoothGattCallback() {
            private boolean done;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (done) return;
                done = true;
                boolean opened = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                if (opened && request.disconnectWhenDone) gatt.disconnect();
                if (!opened || request.disconnectWhenDone) gatt.close();
                delegate.onDKPrimaryOpenComplete(new DKPrimaryOpenResponse(opened ? null
                        : new TRError(TRFrameworkError.TRFrameworkErrorDeviceActive, "Connection to the lock failed: " + status)));
            }
        });
    }
}
