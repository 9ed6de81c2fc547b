package com.zallania.alv2core.ble;

/**
 * A lock's advert as parseScanRecord reads it: room type (retryCount), room id (timestamp), RSSI
 * offset (flag), whether it is an ALV3 lock (enabled), and the device address once it is chosen.
 */
public class PacketInfo {
    public int retryCount;
    public long timestamp;
    /**
     * A signed byte, so an offset of 0xF0 reads as -16.
     */
    public byte flag;
    public boolean enabled;
    public String address;
}
