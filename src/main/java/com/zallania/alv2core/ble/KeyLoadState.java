package com.zallania.alv2core.ble;

import com.zallania.alv2core.data.AesKey;

/**
 * Auth mode: the key's card data (513) and then its attributes (514) go to the lock, which answers
 * with its verdict (517: 0 opens; otherwise its status follows at offset 4 and is kept) and may ask
 * for an audit record to be stored (515, answered by 516). With the key cache on, a session key
 * agreed with a lock is stored there too (key save notify, then table aes_key) until the key's
 * check-out, and the next connection loads it (key load request, answered in a packet of type 5)
 * instead of a new ECDH.
 */
class KeyLoadState extends GattStateHandler {
    private static final int NONE = 0;
    private static final int KEY_SAVE = 1;
    private static final int CARD_DATA = 2;

    /**
     * The send that onSendComplete is waiting for; with NONE, a completion does nothing.
     */
    private int sent = NONE;

    KeyLoadState(Alv2Service service) {
        super(service);
    }

    @Override
    void onConnected() {
        // Reset on every connection, so a send left over from the last link is not acted on.
        sent = NONE;
        // Looked up by device address, and only with the cache on.
        AesKey kept = service.useKeyCache ? service.loadKeyRecord(service.getDeviceAddress()) : null;
        if (kept == null) {
            super.onConnected();
            return;
        }
        // The loaded record becomes the session's key record before the load request goes out.
        service.keyRecord = kept;
        service.sendKeyLoadRequest(kept.getCreated());
    }

    @Override
    void onPacketType2(byte[] packet, int length) {
        if (!service.useKeyCache) {
            super.onPacketType2(packet, length);
        } else if (service.processEcdhResponse(packet, length)) {
            // The record is saved only after the key save notify has been sent (see
            // onSendComplete).
            sent = KEY_SAVE;
            service.sendKeySetNotify(service.authKeyRecord.getCheckOut());
        } else {
            service.stopOrDisconnect();
        }
    }

    @Override
    void onPacketType5(byte[] packet, int length) {
        if (service.verifyKeyResponse(packet, length)) {
            onKeyAgreed();
        } else {
            // A cached key the lock rejects falls back to the parent's connect path, which does
            // not load a key again.
            super.onConnected();
        }
    }

    @Override
    void onKeyAgreed() {
        sent = CARD_DATA;
        service.sendCardData();
    }

    @Override
    void onSendComplete() {
        if (sent == KEY_SAVE) {
            service.saveKeyRecord(service.keyRecord);
            onKeyAgreed();
        } else if (sent == CARD_DATA) {
            // Reset before sendKeyInfo, so that send's completion does nothing here.
            sent = NONE;
            service.sendKeyInfo();
        }
    }

    @Override
    void onAuthResult(byte[] packet, int length) {
        service.resultCode = packet[2] & 0xff;
        // Error data is logged only when the packet is long enough to hold it, 20 bytes or more.
        if (service.resultCode != 0 && length >= 20) {
            service.logErrorData(packet);
        }
        // The link ends whatever the verdict.
        service.requestDisconnect(0);
    }

    @Override
    void onAuditWriteRequest(byte[] packet, int length) {
        service.sendWriteReply(service.handleDateInfo(packet));
    }
}
