package com.zallania.alv2core.ble;

/**
 * Set-RSSI mode: the kept card data goes to the lock to be verified (513); on its verdict (517) 0
 * the new RSSI threshold is sent (0x0301), and its ACK ends the connection with result 0. Any
 * other verdict is the result.
 */
class RssiSetState extends GattStateHandler {
    /**
     * Stays false until the lock has accepted the card data, so the ACK of that earlier send does
     * not end the connection.
     */
    private boolean thresholdSent;

    RssiSetState(Alv2Service service) {
        super(service);
    }

    @Override
    void onKeyAgreed() {
        // Cleared on every key agreement, so the ACK of the card-data send that follows cannot be
        // taken for the threshold's ACK.
        thresholdSent = false;
        service.sendCardDataVerify();
    }

    @Override
    void onAuthResult(byte[] packet, int length) {
        int verdict = packet[2] & 0xff;
        if (verdict != 0) {
            service.resultCode = verdict;
            service.requestDisconnect(0);
            return;
        }
        // Set before the send, so the next onSendComplete is the threshold's ACK and ends the
        // connection with result 0.
        thresholdSent = true;
        service.sendRssiThreshold(service.rssiToSet);
    }

    @Override
    void onSendComplete() {
        if (thresholdSent) {
            service.resultCode = 0;
            service.requestDisconnect(0);
        }
    }
}
