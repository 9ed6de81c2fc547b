package com.assaabloy.seos.access.apdu;

/**
 * The command APDUs that the SDK sends on its own.
 */
public final class SeosApduFactory {

    private SeosApduFactory() {
    }

    /** SELECT by name: 00 A4 04 00 Lc AID 00. */
    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(0x00, 0xA4, 0x04, 0x00, aid, 256);
    }

    /** GET RESPONSE for a 61 XX status: 00 C0 00 00 XX. */
    public static ApduCommand getResponseCommand(StatusWord bytesRemaining) {
        int remaining = bytesRemaining.sw2();
        return new ApduCommand(0x00, 0xC0, 0x00, 0x00, null, remaining == 0 ? 256 : remaining);
    }
}
