/*
 * Builds a primary GATT service whose UUID is formatted from a numeric service id, a role byte
 * taken from the BleDevice and a mode byte taken from the BleReader. Each instance gets one
 * write-only and one read-only characteristic whose UUIDs are the same for every instance. The
 * state and active fields start as Init and false and change only through setters, which
 * ServiceRegistry calls as it registers, enables and disables services. Equality combines the UUID
 * with the interface type.
 */
package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothGattService;

import com.telmerex.mobile.sdk.blemodel.Permission;
import com.telmerex.mobile.sdk.blemodel.ServiceState;
import com.telmerex.mobile.sdk.lib.BleDevice;
import com.telmerex.mobile.sdk.lib.BleReader;

import java.util.UUID;

/**
 *
 * Java bean which represents a configured BLE 
 * service.
 *
 */
public class BleService {

    public BleService(long servUid, BleDevice interfacez, BleReader modez) {
        init(servUid, interfacez, modez);
    }

    /**
     * Role byte is 0x11 only for BLE_Central and mode byte is 0x00 only for ProjectIdMode; every
     * other value keeps the 0x10 defaults. For example, id 0x1A with BLE_Central and ProjectIdMode
     * gives 0000001A-0001-1100-8000-E83935499F35.
     */
    public static UUID createUuid(long servUid, BleDevice interfacez, BleReader modez) {
        byte roleBits = BLE_SVC_PERMISSION_BITS_SERVER;
        if (interfacez == BleDevice.BLE_Peripheral) { 
            roleBits = BLE_SVC_PERMISSION_BITS_SERVER;
        } else if (interfacez == BleDevice.BLE_Central) {
            roleBits = BLE_SVC_PERMISSION_BITS_CLIENT;
        }

        byte serviceMode = BLE_SVC_MODE_BITS_SVC_UID;

        if (modez == BleReader.MobileAppIdMode) {
            serviceMode = BLE_SVC_MODE_BITS_SVC_UID;
        } else if (modez == BleReader.ProjectIdMode) {
            serviceMode = BLE_SVC_MODE_BITS_PRJ_ID;
        }

        try {
            UUID bleUuid = UUID.fromString(
                String.format(BLE_SVC_TEMPLATE, servUid, roleBits, serviceMode)
            );
            return bleUuid;
        } catch (Exception ex) {
            return null;
        }
    }

    private void init(long servUid, BleDevice interfacez, BleReader modez) {
        active = false;
        // The UUID must be computed before the GATT service below, which is built from it.
        uuid = createUuid(servUid, interfacez, modez);
        
        UUID wrUuid = UUID.fromString(BLE_WR_CHR_UUID);
        UUID rdUuid = UUID.fromString(BLE_RD_CHR_UUID);
        serviceId = servUid;
        interfaceType = interfacez;
        mode = modez;
        BleCharacteristic wrChar = new BleCharacteristic(wrUuid, Permission.WriteOnly);
        BleCharacteristic rdChar = new BleCharacteristic(rdUuid, Permission.ReadOnly);
        
        gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(wrChar.getCharacteristic());
        gattService.addCharacteristic(rdChar.getCharacteristic());
        
        state = ServiceState.Init;
    }
    
    public BleReader getMode() {
        return mode;
    }
    
    public void setState(ServiceState serviceState) {
        state = serviceState;
    }
    
    public void setActive(boolean isActive) {
        active = isActive;
    }
    
    public BluetoothGattService getGattService() {
        return gattService;
    }

    /**
     * Mode and service id are not compared directly because they already shape the UUID. The
     * interface type is compared because BLE_Peripheral and any non-central value share role byte
     * 0x10, so one UUID can belong to services that differ only here.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof BleService) == false) return false;
        if (obj == this) return true;

        BleService other = (BleService)obj;
        
        if (other.uuid.equals(uuid) == false) return false;
        if (other.interfaceType != interfaceType) return false;
        
        return true;
    }

    public long getServiceId() {
        return serviceId;
    }

    public BleDevice getInterfaceType() {
        return interfaceType;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = 31 * hash + (uuid != null ? uuid.hashCode() : 0);
        // Uses the same two fields as equals, so equal services hash alike; a null interfaceType
        // throws NullPointerException here.
        hash = 31 * hash + interfaceType.hashCode();
        return hash;
    }
   
    public ServiceState getState() {
        return state;
    }
    
    public UUID getUuid() {
        return uuid;
    }
    
    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "Acme Bluetooth Service with UUID " + getUuid() + " and interface " + interfaceType;
    }
    
    /**
     * The id fills the first group as at least eight uppercase hex digits, and the role and mode
     * bytes fill the third group in that order.
     */
    private static final String BLE_SVC_TEMPLATE = "%08X-0001-%02X%02X-8000-E83935499F35";
    private static final byte BLE_SVC_PERMISSION_BITS_SERVER = 0x10; // Role byte for the peripheral interface and any other value.
    private static final byte BLE_SVC_PERMISSION_BITS_CLIENT = 0x11; // Role byte for the central interface.
    private static final byte BLE_SVC_MODE_BITS_PRJ_ID = (byte)0x00; // Mode byte for the project id mode.
    private static final byte BLE_SVC_MODE_BITS_SVC_UID = (byte)0x10; // Mode byte for the mobile app id mode and any other value.
    
    private static final String BLE_WR_CHR_UUID = "6B489E0E-97DE-4D4D-9C06-2505E7BC66BF";
    private static final String BLE_RD_CHR_UUID = "B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52";
    
    private BluetoothGattService gattService;
    private BleReader mode;
    private UUID uuid;
    private long serviceId;
    private BleDevice interfaceType;
    private ServiceState state;
    private boolean active;
}
