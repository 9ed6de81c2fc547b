/*
 * Static checks to run before using BLE: whether the device has the Bluetooth LE feature, whether
 * the runtime permissions that a mode's central and peripheral flags call for are granted, and
 * whether the adapter is on and, when asked, able to advertise.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class BleSupportHelper {

    private BleSupportHelper() {
    }

    public static boolean supportsBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Whether the app holds the runtime permissions the mode needs: from Android 12 scanning
     * (central) needs BLUETOOTH_SCAN, advertising (peripheral) BLUETOOTH_ADVERTISE, and both
     * BLUETOOTH_CONNECT; before, scanning needs a location permission.
     */
    public static boolean hasBlePermission(Context context, BluetoothMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return granted(context, Manifest.permission.BLUETOOTH_CONNECT)
                    && (!mode.central || granted(context, Manifest.permission.BLUETOOTH_SCAN))
                    && (!mode.peripheral || granted(context, Manifest.permission.BLUETOOTH_ADVERTISE));
        }
        // Before Android 12 advertising needs no runtime permission here: a mode that does not
        // scan passes, and a scanning mode needs either fine or coarse location.
        return !mode.central || granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isBleEnabled(Context context) {
        // Advertising is not required here, so only the adapter being present and switched on
        // counts.
        return isBleEnabled(context, false);
    }

    /** Bluetooth is on; with advertising required, the adapter can also advertise. */
    public static boolean isBleEnabled(Context context, boolean advertisingRequired) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or a device with no adapter gives false instead of throwing.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled()
                && (!advertisingRequired || adapter.isMultipleAdvertisementSupported());
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
