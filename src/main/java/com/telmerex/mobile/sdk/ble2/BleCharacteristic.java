/*
 * Wraps an Android GATT characteristic whose property and permission bits are chosen from a
 * Permission value in the constructor, and treats two wrappers as equal when their UUIDs match.
 */
package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothGattCharacteristic;

import com.telmerex.mobile.sdk.blemodel.Permission;

import java.util.UUID;

public class BleCharacteristic {

    public BleCharacteristic(UUID bleUuid, Permission permission) {
        uuid = bleUuid;
        this.permission = permission;

        // Read permission is the starting value; only WriteOnly replaces it, and any value other
        // than ReadOnly or WriteOnly falls to default and gets both read and write bits.
        int permissionBits = BluetoothGattCharacteristic.PERMISSION_READ;

        int propertiesBits;

        // A null permission makes this switch throw NullPointerException.
        switch (permission) {
            case ReadOnly:
                propertiesBits = BluetoothGattCharacteristic.PROPERTY_READ;
                break;

            case WriteOnly:
                propertiesBits = BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissionBits = BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;

            default:
                propertiesBits = BluetoothGattCharacteristic.PROPERTY_READ |
                                    BluetoothGattCharacteristic.PROPERTY_WRITE;

                permissionBits = BluetoothGattCharacteristic.PERMISSION_READ |
                                    BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
        }

        characteristic = new BluetoothGattCharacteristic(uuid, propertiesBits, permissionBits);
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof BleCharacteristic) == false) return false;
        if (obj == this) return true;

        BleCharacteristic bleChr = (BleCharacteristic) obj;
        // Only the UUID decides equality; a null uuid on the other object throws
        // NullPointerException here.
        return bleChr.uuid.equals(this.uuid);
    }

    @Override
    public int hashCode() {
        int flag = 181;
        int result = 1;
        // Depends only on uuid, matching equals; a null uuid hashes to 181.
        result = flag * result + (uuid != null ? uuid.hashCode() : 0);
        return result;
    }

    private BluetoothGattCharacteristic characteristic;
    private UUID uuid;
    private Permission permission;
}
