/*
 * Starts Alv2Service in the foreground with action_auth. It passes the key id, both RSSI
 * thresholds, the scan timeout and the serial key under the extra names the service reads.
 */
package com.zallania.alv2core.ble;

import android.content.Context;
import android.content.Intent;

public class Alv2Launcher {
    private String serialKey;
    private Context context;

    /**
     * The serial key is checked by SignatureVerifier.isValid at construction, so no launcher
     * exists with a key it rejects; the service checks ext_serial again.
     */
    public Alv2Launcher(Context context, String serialKey) {
        this.serialKey = serialKey;
        this.context = context;
        if (!SignatureVerifier.isValid(serialKey)) {
            throw new IllegalArgumentException("Invalid SerialKey");
        }
    }

    private void startService(Intent intent) {
        context.startForegroundService(intent);
    }

    public void startAuth(long keyId, int rssiTh, int commonRssiTh, int scanTimeout) {
        Intent intent = new Intent();
        intent.setClassName(context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");

        intent.setAction("action_auth");
        intent.putExtra("ext_key_id", keyId);
        intent.putExtra("ext_rssi_th", rssiTh);
        intent.putExtra("ext_common_rssi_th", commonRssiTh);
        intent.putExtra("ext_scan_timeout", scanTimeout);
        intent.putExtra("ext_serial", this.serialKey);

        startService(intent);
    }
}
