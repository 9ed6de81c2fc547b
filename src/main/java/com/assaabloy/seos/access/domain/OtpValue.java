package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * The applet's current one-time password.
 */
public final class OtpValue extends SeosObject {

    public OtpValue(SeosTag tag, byte[] data) {
        super(tag, data);
    }

    /** The password as hex digits. */
    public String formatted() {
        // Two hex digits per value byte, from a copy of the value.
        return HexUtils.toHex(seosData());
    }
}
