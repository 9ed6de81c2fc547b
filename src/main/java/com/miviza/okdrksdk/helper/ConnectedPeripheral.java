/*
 * Holds the link handle of a connected peripheral together with its name and the nonce and
 * signature strings set after connecting; BleHandler stores the nonce here as hex.
 */
package com.miviza.okdrksdk.helper;

import com.miviza.okdrksdk.blessed.BluetoothPeripheral;

import java.io.Serializable;

/**
 * Object used to report connected devices status
 */
public class ConnectedPeripheral implements Serializable {
    private String name;
    private String nonce;
    private String signature;
    private BluetoothPeripheral peripheral;

    /**
     * The name is read once here and not refreshed.
     */
    ConnectedPeripheral(BluetoothPeripheral peripheral) {
        this.peripheral = peripheral;
        name = peripheral.getName();
    }

    public String getName() {
        return name;
    }

    public String getNonce() {
        return nonce;
    }

    public BluetoothPeripheral getPeripheral() {
        return peripheral;
    }

    public String getSignature () {
        return signature;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
