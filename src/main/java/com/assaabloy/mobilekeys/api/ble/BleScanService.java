package com.assaabloy.mobilekeys.api.ble;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import app.codec.BleKeyScanService;

/**
 * The BLE scanning service component: app/codec's BleKeyScanService does the work, and this class
 * starts and stops it. It joins the build with BleKeyScanService.
 */
public class BleScanService extends BleKeyScanService {

    public static void startScanning(Context context) {
        // The component is enabled first, since a disabled service component cannot be started.
        AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
        context.startService(new Intent(context, BleScanService.class));
    }

    /** Scans in the foreground, showing the notification while the service runs. */
    public static void startForegroundScanning(Context context, Notification notification) {
        AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
        Intent intent = new Intent(context, BleScanService.class)
                .putExtra(BleKeyScanService.notificationExtraKey, notification);
        // From Android 8, a background app must use startForegroundService. The service then has
        // to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopScanning(Context context) {
        // Stopping goes through the base service's stopScan rather than stopService.
        BleKeyScanService.stopScan(context);
    }
}
