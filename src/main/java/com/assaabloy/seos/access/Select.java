package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.Oid;

/**
 * Which ADF of the applet a session selects.
 */
public final class Select {

    private final ApduCommand command;

    /**
     * Private, so instances come only from the factory method.
     */
    private Select(ApduCommand command) {
        this.command = command;
    }

    /**
     * SELECT ADF of this SDK's applet: 80 A5 04 00 Lc, the OID as a TLV, Le 00. (A plain ISO
     * SELECT by name is kept for the applet itself.)
     */
    public static Select extendedSelectAdf(Oid adf) {
        // Le 256 is written as the single byte 00, asking for up to 256 bytes.
        return new Select(new ApduCommand(0x80, 0xA5, 0x04, 0x00, adf.toBytes(), 256));
    }

    public ApduCommand toApdu() {
        return command;
    }
}
