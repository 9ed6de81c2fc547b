package com.zallania.alv2core.ble;

/**
 * The licence check of the launcher and the service: a serial is valid when its signature verifies
 * against the licensor's public key. That key is not in this tree and none is made for it, so
 * every serial is refused.
 */
public final class SignatureVerifier {
    private SignatureVerifier() {
    }

    /**
     * Returns false for every input, null and empty included, so every caller refuses the serial.
     */
    public static boolean isValid(String serial) {
        return false;
    }
}
