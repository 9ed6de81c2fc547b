package com.assaabloy.seos.access.util;

/**
 * Constants of the SEOS applet.
 */
public final class SeosConstants {

    // A proprietary AID (first byte F0, ISO/IEC 7816-5) that this SDK gives its applet.
    private static final byte[] SEOS_APPLET_AID = {(byte) 0xF0, 0x53, 0x45, 0x4F, 0x53, 0x01};

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        // Cloned so callers cannot change the shared AID.
        return SEOS_APPLET_AID.clone();
    }
}
