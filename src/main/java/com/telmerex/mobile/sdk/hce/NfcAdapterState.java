package com.telmerex.mobile.sdk.hce;

/**
 * Whether the NFC adapter is on.
 */
public enum NfcAdapterState {
    /**
     * HceInterface acts only on Off; On is ignored there.
     */
    NfcAdapterStateOff,
    NfcAdapterStateOn
}
