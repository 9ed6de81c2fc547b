package com.zallania.alv2core.data;

/**
 * The kind of device an advert's room type names: 0 a common door (any key, common RSSI
 * threshold), 255 the device that issues keys (recv mode), any other a room lock (its room must
 * match the key's).
 */
public class ProtocolCodes {
    private static final int BEACON_COMMON = 0;
    private static final int BEACON_ROOM = 2;
    private static final int BEACON_ISSUER = 255;

    /**
     * Only 0 and 255 come back unchanged. Every other room type, for example 17, gives 2, the
     * room-lock kind.
     */
    public static int getBeaconType(int roomType) {
        if (roomType == BEACON_COMMON || roomType == BEACON_ISSUER) {
            return roomType;
        }
        return BEACON_ROOM;
    }
}
