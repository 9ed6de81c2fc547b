/*
 * Carries one sighting of a reader: its state, raw scan record, RSSI, transmit power, connectable
 * flag, timestamp, reader UUID and Bluetooth device. ReaderReportMapper.toReaderReport creates the
 * report and fills every field in one populate call. toString reports only the UUID, RSSI and
 * timestamp.
 */
package com.telmerex.mobile.sdk.convert;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.api.types.ReaderFoundInfo;
import com.telmerex.mobile.sdk.api.types.ReaderState;

import java.util.UUID;

public class ReaderFoundReport implements ReaderFoundInfo
{
    ReaderState readerState;
    byte[] scanRecord;
    int rssi;
    int txPower;
    boolean connectable;
    long timestamp;
    UUID readerUuid;
    BluetoothDevice device;

    /**
     * Overwrites every field on each call, and checks no argument for null.
     */
    public void populate(ReaderState readerState, byte[] scanRecord, int rssi, int txPower, boolean connectable, long timestamp, UUID readerUuid, BluetoothDevice device)
    {
        this.readerState = readerState;
        // Keeps the passed array itself rather than a copy.
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.txPower = txPower;
        this.connectable = connectable;
        this.timestamp = timestamp;
        this.readerUuid = readerUuid;
        this.device = device;
    }

    public UUID getReaderUuid()
    {
        return readerUuid;
    }

    public int getRssi()
    {
        return rssi;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public String toString()
    {
        return "TELMEREX Mobile Reader Found Report, Reader Uuid: " + getReaderUuid() +
                " RSSI: " + getRssi() +
                " timestamp: " + getTimestamp();
    }
}
