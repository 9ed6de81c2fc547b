package com.telmerex.mobile.sdk.status;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;

/**
 * A connection the plugin keeps for a buffer (a file of the plugin or a transfer): whether it
 * came over BLE, whether the file is present, whether it is connected, and whether it is open.
 */
public class ReaderConnection {

    private final ApduBuffer buffer;
    private final boolean ble;
    /**
     * present backs isSuccessful: it tells whether the file is present, not whether a call
     * succeeded.
     */
    private final boolean present;
    private final boolean connected;
    private final boolean open;

    /**
     * All five values are fixed here; a changed state needs a new instance.
     */
    public ReaderConnection(ApduBuffer buffer, boolean ble, boolean present, boolean connected, boolean open) {
        this.buffer = buffer;
        this.ble = ble;
        this.present = present;
        this.connected = connected;
        this.open = open;
    }

    public ApduBuffer getBuffer() {
        return buffer;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * True when the file the connection stands for is present in the plugin.
     */
    public boolean isSuccessful() {
        return present;
    }
}
