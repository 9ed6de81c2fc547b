package com.zallania.alv2core.ble;

/**
 * A lock's advert as parseScanRecord reads it: room type, room id, RSSI offset, whether it is an
 * ALV3 lock (enabled), and the device address once it is chosen.
 */
public class PacketInfo {
    public int roomType;
    public long roomId;
    public byte rssiOffset;
    public boolean enabled;
    /**
     * Null until a device is chosen; the other fields come from the advert.
     */
    public String address;
}
