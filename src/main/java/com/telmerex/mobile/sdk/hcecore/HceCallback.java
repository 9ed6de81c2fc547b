package com.telmerex.mobile.sdk.hcecore;

import com.telmerex.mobile.sdk.hce.HceState;
import com.telmerex.mobile.sdk.hce.NfcAdapterState;
import com.telmerex.mobile.sdk.lib.BleReader;

import java.util.UUID;

/**
 * What NFC connectivity tells its host: its state, the adapter's, AID services added, enabled,
 * disabled and removed, an answer forwarded, and a reader's APDUs and leaving.
 */
public interface HceCallback {

    void onHceStateChanged(HceState state);

    void onNfcAdapterStateChanged(NfcAdapterState state);

    void onServiceAdded(long id, BleReader mode);

    void onServiceEnabled(long id, BleReader mode);

    void onServiceDisabled(long id, BleReader mode);

    void onServiceRemoved(long id, BleReader mode);

    /**
     * session identifies the reader link the answer went out on.
     */
    void onApduForwarded(long id, BleReader mode, byte[] apdu, UUID session);

    /**
     * session identifies the reader link the APDU came in on.
     */
    void onApduReceived(byte[] apdu, UUID session);

    /**
     * Reports the end of a reader link, with that link's session.
     */
    void onLinkDeactivated(UUID session);
}
