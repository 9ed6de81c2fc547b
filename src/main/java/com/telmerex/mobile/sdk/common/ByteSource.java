/*
 * Holds what one scan learned about a reader's advertisement: its mode, raw scan record, signal
 * strength, transmit power, timestamp, reader UUID and Bluetooth device. Every value is fixed by
 * the constructor and read back through getters.
 */
package com.telmerex.mobile.sdk.common;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * What a reader's advertisement told when it was found.
 */
public class ByteSource {

    public enum AdvertisementMode {
        CONNECTABLE, SLEEP
    }

    private final AdvertisementMode state;
    /**
     * The array is stored and returned as given, so any change a caller makes to it shows in this
     * record too.
     */
    private final byte[] scanRecord;
    private final int rssi;
    private final int txPower;
    private final long timestamp;
    private final UUID readerUuid;
    private final BluetoothDevice device;

    public ByteSource(AdvertisementMode state, byte[] scanRecord, int rssi, int txPower, long timestamp, UUID readerUuid, BluetoothDevice device) {
        this.state = state;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.txPower = txPower;
        this.timestamp = timestamp;
        this.readerUuid = readerUuid;
        this.device = device;
    }

    public AdvertisementMode getState() {
        return state;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * Only CONNECTABLE counts; SLEEP and a null state both give false.
     */
    public boolean isConnectable() {
        return state == AdvertisementMode.CONNECTABLE;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getReaderUuid() {
        return readerUuid;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
