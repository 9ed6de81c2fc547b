/*
 * Holds one Bluetooth reader: the platform device, reader info, a retry setting, a service UUID, a
 * ready flag and its own SyncBuffer. The constructor derives a fixed reader UUID from the device
 * address and extra bytes. equals and hashCode use only that UUID, so two instances built from the
 * same address and bytes count as the same reader in hash-based collections.
 */
package com.telmerex.mobile.sdk.bluetooth2;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.lib.BleDevice;

import java.nio.charset.Charset;
import java.util.UUID;

public class BluetoothReader {
    private final BluetoothDevice device;
    private int retryCount;
    private BleDevice readerInfo;
    private boolean failedFlag;
    /**
     * Set once in the constructor and the sole basis of equality and hashing.
     */
    private final UUID readerUuid;
    private UUID serviceUuid;
    private final SyncBuffer buffer;
    private boolean ready;

    /**
     * The extra bytes are appended after the address string's bytes, so the same device paired
     * with different bytes gives a different reader UUID.
     */
    public BluetoothReader(BluetoothDevice device, byte[] deviceAddress, BleDevice readerInfo) {
        this.device = device;
        this.retryCount = 22;
        this.readerInfo = readerInfo;
        this.failedFlag = false;

        // Reader UUID is derived from the device address followed by the given bytes
        byte[] address = device.getAddress().getBytes(Charset.defaultCharset());
        // The address characters come first and the given bytes follow, e.g. a 17-character
        // address plus 4 bytes gives a 21-byte array.
        byte[] combined = new byte[address.length + deviceAddress.length];
        System.arraycopy(address, 0, combined, 0, address.length);
        System.arraycopy(deviceAddress, 0, combined, address.length, deviceAddress.length);
        // Name-based UUIDs are deterministic, so equal input bytes always yield an equal UUID
        // across instances.
        this.readerUuid = UUID.nameUUIDFromBytes(combined);
        // This value stays in place until setServiceUuid replaces it.
        this.serviceUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");

        this.buffer = new SyncBuffer();
        this.ready = false;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public void setMaxRetry(int maxRetry) {
        this.retryCount = maxRetry - 1;
    }

    public void setReaderInfo(BleDevice readerInfo) {
        this.readerInfo = readerInfo;
    }

    public void setServiceUuid(UUID uuid) {
        this.serviceUuid = uuid;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Readers are equal when their reader UUIDs match, whatever their device, info, retry or ready
     * state.
     */
    @Override
    public boolean equals(Object other) {
        // A null argument fails instanceof, so comparing against null returns false before any
        // cast.
        if (!(other instanceof BluetoothReader)) {
            return false;
        }
        if (other == this) {
            return true;
        }

        BluetoothReader otherReader = (BluetoothReader)other;
        if (!otherReader.readerUuid.equals(this.readerUuid)) {
            return false;
        }
        return true;
    }

    public SyncBuffer getBuffer() {
        return this.buffer;
    }

    public BleDevice getReaderInfo() {
        return this.readerInfo;
    }

    public int getMaxRetry() {
        return this.retryCount;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        UUID uuid = this.readerUuid;
        if (uuid != null) {
            hashCode = uuid.hashCode();
        }
        // The offset is added to every result, and equal UUIDs give equal hashes, which keeps this
        // consistent with equals.
        return hashCode + 6607;
    }

    public UUID getReaderUuid() {
        return this.readerUuid;
    }

    public UUID getServiceUuid() {
        return this.serviceUuid;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void markFailed() {
        this.failedFlag = true;
    }

    @Override
    public String toString() {
        return "TELMEREX Bluetooth device with Reader UUID " + this.readerUuid;
    }
}
