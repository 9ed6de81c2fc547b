package com.zallania.alv2core.ble;

/**
 * One mode's protocol steps on a connected lock. Every mode first agrees the session key by ECDH:
 * the lock answers the key exchange request with its public key in a data packet of type 2. Then
 * the mode's first request goes out (onKeyAgreed). A command the mode does not expect is ignored.
 */
abstract class GattStateHandler {
    protected final Alv2Service service;

    GattStateHandler(Alv2Service service) {
        this.service = service;
    }

    /** The session key is agreed: the mode's first request. */
    abstract void onKeyAgreed();

    void onConnected() {
        // A key exchange that cannot be started ends the connection at once.
        if (!service.startKeyExchange()) {
            service.stopOrDisconnect();
        }
    }

    void onPacketType2(byte[] packet, int length) {
        // A bad ECDH answer ends the connection before any request of the mode goes out.
        if (!service.processEcdhResponse(packet, length)) {
            service.stopOrDisconnect();
            return;
        }
        onKeyAgreed();
    }

    /**
     * These hooks are empty by default, so a mode reacts only to the events it overrides.
     */
    void onPacketType5(byte[] packet, int length) {
    }

    void onSendComplete() {
    }

    void onKeyInfo(byte[] packet, int length) {
    }

    void onKeyAttrInfo(byte[] packet, int length) {
    }

    void onAuditWriteRequest(byte[] packet, int length) {
    }

    void onAuthResult(byte[] packet, int length) {
    }
}
