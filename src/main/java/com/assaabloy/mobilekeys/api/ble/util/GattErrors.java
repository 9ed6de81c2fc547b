/*
 * Static helpers that turn integers from Android GATT callbacks into readable names for logs:
 * operation statuses, the status that comes with a connection-state change, connection states and
 * connection priorities. Each is a plain switch whose default keeps the raw number, so any input
 * yields a message.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Names of GATT codes, for logs.
 */
public final class GattErrors {

    private GattErrors() {
    }

    /**
     * For the status passed to GATT operation callbacks such as reads and writes.
     */
    public static String gattStatusToMessage(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET: return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE: return "GATT_FAILURE";
            default: return "GATT status " + status;
        }
    }

    /** The HCI reason a connection changed state. */
    public static String gattConnectionStatusToMessage(int status) {
        // This table is separate from gattStatusToMessage because the two code spaces overlap. For
        // example, status 8 gives CONNECTION_TIMEOUT here but "GATT status 8" there, since no GATT
        // operation status in that switch has the value 8.
        switch (status) {
            case 0x00: return "SUCCESS";
            case 0x08: return "CONNECTION_TIMEOUT";
            case 0x13: return "REMOTE_USER_TERMINATED";
            case 0x16: return "LOCAL_HOST_TERMINATED";
            case 0x3E: return "FAILED_TO_ESTABLISH";
            case 0x85: return "GATT_ERROR";
            default: return "connection status " + status;
        }
    }

    /**
     * For the new connection state that comes alongside the status in a connection-state callback.
     */
    public static String connectionStateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return "state " + state;
        }
    }

    /**
     * For values passed to requestConnectionPriority on a BluetoothGatt.
     */
    public static String connectionPriorityToString(int priority) {
        switch (priority) {
            case BluetoothGatt.CONNECTION_PRIORITY_BALANCED: return "BALANCED";
            case BluetoothGatt.CONNECTION_PRIORITY_HIGH: return "HIGH";
            case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER: return "LOW_POWER";
            default: return "priority " + priority;
        }
    }
}
