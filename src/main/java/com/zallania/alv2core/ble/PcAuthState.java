package com.zallania.alv2core.ble;

import java.util.Arrays;

/**
 * Recv mode: the issuing device (beacon type 255 advertising the room asked for) sends a key, its
 * card data (513, 220 bytes) and then its attributes (514, 120 bytes). A key for that room is
 * stored; the result is 0 with the new key id, else 254.
 */
class PcAuthState extends GattStateHandler {
    PcAuthState(Alv2Service service) {
        super(service);
    }

    @Override
    void onKeyAgreed() {
    }

    @Override
    void onKeyInfo(byte[] packet, int length) {
        // Drops the two-byte header; the block is kept until the attributes arrive.
        service.recvKey1 = Arrays.copyOfRange(packet, 2, length);
    }

    @Override
    void onKeyAttrInfo(byte[] packet, int length) {
        service.recvKey2 = Arrays.copyOfRange(packet, 2, length);
        if (service.isRoomMatch(service.recvKey1, service.recvKey2)) {
            service.recvKeyId = service.saveKey(service.recvKey1, service.recvKey2);
            // A negative id, like a room mismatch, leaves resultCode as it was.
            if (service.recvKeyId >= 0) {
                service.resultCode = 0;
            }
        }
        // Disconnects after the attributes whether or not a key was stored.
        service.requestDisconnect(0);
    }
}
