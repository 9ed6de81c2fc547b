package com.telmerex.mobile.sdk.bluetooth;

import com.telmerex.mobile.sdk.bluetooth2.BluetoothReader;
import com.telmerex.mobile.sdk.status.SessionError;

/**
 * Receives callbacks when a session is discovered, lost or failed.
 */
public interface SessionListener {

    void onSessionDiscovered(BluetoothReader service);
    void onSessionLost(BluetoothReader service);

    /**
     * The reason is readable text; for a timeout it includes the configured milliseconds.
     */
    void onSessionFailed(BluetoothReader service, SessionError error, String reason);
}
