package com.zallania.alv2core.ble;

import java.util.Arrays;
import java.util.Date;
import java.util.TimerTask;

/**
 * The service's 20 ms tick, run on its handler's thread: ends the scan after scanTimeout, sends a
 * frame held back in WAIT_TX once 80 ms have passed since the start, hands a whole received
 * message on (an encrypted one, type 3, decrypted with its IV prefix, as a command), ends a send
 * that has no answer after its timeout, and disconnects when asked to.
 */
class TimeoutChecker extends TimerTask {
    private final BaseBleService service;

    TimeoutChecker(BaseBleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The timer thread only posts. Every read and change of the service's state below runs on
        // the handler's thread, one tick at a time.
        service.handler.post(this::check);
    }

    private void check() {
        // Scan and send timeouts count from lastActivityTime. The WAIT_TX delay counts from
        // startTime instead.
        long now = new Date().getTime();
        long idle = now - service.lastActivityTime.getTime();
        switch (service.state) {
            case SCAN:
                if (idle > service.scanTimeout) {
                    service.stopScan();
                    service.stopOrDisconnect();
                }
                break;
            case WAIT_TX:
                // With the 20 ms tick, a held frame goes out on the first tick more than 80 ms
                // after startTime, so between about 81 and 100 ms after it.
                if (now - service.startTime.getTime() > 80) {
                    service.setState(BleState.TX);
                    service.startWrite();
                }
                break;
            case RX_END:
                // IDLE is set before delivery, so any state that onPayload sets is not overwritten
                // afterwards.
                service.setState(BleState.IDLE);
                deliver();
                break;
            case TX:
            case TX_END:
                if (idle > service.txTimeout) {
                    service.log("send timeout");
                    service.stopOrDisconnect();
                }
                break;
            case WAIT_DISC:
                service.disconnect();
                break;
            case WAIT_STOP:
                if (service.gatt == null) {
                    service.stopSelf();
                }
                break;
            default:
        }
    }

    private void deliver() {
        // Only expectedLength bytes are a message. Anything past them in rxBuffer is left out.
        byte[] message = Arrays.copyOf(service.rxBuffer, service.expectedLength);
        // Only frame type 3 is encrypted. The first 16 bytes are the IV and the rest is
        // ciphertext, so a 48-byte message decrypts 32 bytes.
        if (service.frameSeq != 3) {
            service.onPayload(service.frameSeq, message, message.length);
            return;
        }
        byte[] plain = service.aesCrypt(false, service.sharedKey, Arrays.copyOf(message, 16),
                Arrays.copyOfRange(message, 16, message.length));
        // A message that cannot be decrypted is never delivered, and the connection ends.
        if (plain == null) {
            service.stopOrDisconnect();
            return;
        }
        // The decrypted body is handed on as type 2, a command, whatever it holds.
        service.onPayload((byte) 2, plain, plain.length);
    }
}
