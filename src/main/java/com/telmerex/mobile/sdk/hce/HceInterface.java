/*
 * Bridges NfcConnectivity to a BleConfig listener for host card emulation. On first use activate
 * creates and starts the connectivity, then asks it to add and enable an AID for an id. The enable
 * callback records the service in the activated map, keyed by its AID string, and tells the
 * listener. Each incoming APDU sets the session, and a SELECT by AID picks the selected service.
 * Later APDUs go to the listener for that service until the link drops. The listener must be set
 * before any callback arrives, because every callback calls it directly.
 */
package com.telmerex.mobile.sdk.hce;

import android.content.Context;

import com.telmerex.mobile.sdk.blelib.BleLibState;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.hcecore.AidException;
import com.telmerex.mobile.sdk.hcecore.AidService;
import com.telmerex.mobile.sdk.hcecore.ConnectivityException;
import com.telmerex.mobile.sdk.hcecore.HceCallback;
import com.telmerex.mobile.sdk.lib.BleConfig;
import com.telmerex.mobile.sdk.lib.BleDevice;
import com.telmerex.mobile.sdk.lib.BleReader;
import com.telmerex.mobile.sdk.lib.LibSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The plugin's HCE interface over NfcConnectivity: an id goes on as an AID service, a reader's
 * SELECT of one of those AIDs tells which id the following APDUs are for, and answers go back as
 * forwarded APDUs. A reader that selects none is answered 6A82 (not found).
 */
public class HceInterface implements HceCallback {

    /**
     * Status word sent as the whole answer when no activated AID is selected.
     */
    private static final byte[] NOT_FOUND = {(byte) 0x6A, (byte) 0x82};

    private final Context context;
    private BleConfig listener;
    private NfcConnectivity nfc;
    /**
     * Filled only by onServiceEnabled and emptied by onServiceDisabled or stop, so it holds only
     * enables the connectivity layer has confirmed.
     */
    private final Map<String, AidService> activated = new HashMap<>();
    /**
     * A SELECT that matches an activated AID sets this, and one that matches none sets it to null;
     * it is also cleared on link loss and by stop.
     */
    private AidService selected;
    /**
     * Session of the latest received APDU; canSendHce needs it to be non-null.
     */
    private UUID session;

    public HceInterface(Context context) {
        this.context = context;
    }

    public void setListener(BleConfig listener) {
        this.listener = listener;
    }

    public void start() throws HceException {
        try {
            // The connectivity object is created once and reused, so calling start again only
            // restarts the HCE service.
            if (nfc == null) {
                nfc = new NfcConnectivity(context, this);
            }
            nfc.startHceService();
        } catch (ConnectivityException e) {
            throw new HceException(e);
        }
    }

    /**
     * Takes every id off the air without telling the listener.
     */
    public void stop() {
        if (nfc != null) {
            nfc.removeAllAids(true);
        }
        // The map and the selection are cleared here directly instead of waiting for
        // onServiceDisabled.
        activated.clear();
        selected = null;
    }

    public boolean activate(long ref, BleReader mode) throws HceException {
        try {
            // The first activation starts HCE itself, so callers do not have to call start first.
            if (nfc == null) {
                start();
            }
            nfc.addAid(ref, mode);
            // This returns the result of the enable request; the id enters the activated map only
            // when onServiceEnabled is called.
            return nfc.enableAid(ref, mode);
        } catch (ConnectivityException e) {
            throw new HceException(e);
        }
    }

    public boolean deactivate(long ref, BleReader mode) throws HceException {
        try {
            return nfc != null && nfc.disableAid(ref, mode, false);
        } catch (ConnectivityException e) {
            throw new HceException(e);
        }
    }

    public boolean checkActivation(long ref, BleReader mode) throws HceException {
        // Answers from confirmed enables only, not from activate calls that are still pending.
        return activated.containsKey(aid(ref, mode));
    }

    /**
     * True while a reader has selected the AID of this id.
     */
    public boolean canSendHce(long ref, BleReader mode) throws HceException {
        // Ids are compared by their AID strings: id 5 in mobile app id mode gives F0544C0100000005
        // on both sides.
        return selected != null && session != null && aid(selected.getId(), selected.getMode()).equals(aid(ref, mode));
    }

    public boolean isReady() {
        return nfc != null && nfc.isHceSupported();
    }

    public void sendPayload(long ref, BleReader mode, byte[] data) {
        if (nfc != null) {
            nfc.forwardApdu(ref, mode, data);
        }
    }

    @Override
    public void onHceStateChanged(HceState state) {
        BleLibState libState;
        // Idle and NotActive both map to LibStateDisabled; HceStateInit falls to the default,
        // LibStateUnknown.
        switch (state) {
            case HceStateInitDone:
                libState = BleLibState.LibStateInitDone;
                break;
            case HceStateActive:
                libState = BleLibState.LibStateEnabled;
                break;
            case HceStateIdle:
            case HceStateNotActive:
                libState = BleLibState.LibStateDisabled;
                break;
            case HceStateConnected:
                libState = BleLibState.LibStateConnected;
                break;
            case HceStateDisconnected:
                libState = BleLibState.LibStateDisconnected;
                break;
            case HceStateErrorNotSupported:
                libState = BleLibState.LibStateErrorNotSupported;
                break;
            default:
                libState = BleLibState.LibStateUnknown;
        }
        listener.onHceInterfaceState(LibSource.LibSourceHce, libState);
    }

    @Override
    public void onNfcAdapterStateChanged(NfcAdapterState state) {
        // Only the adapter turning off is reported, as LibStateErrorNotActivated;
        // NfcAdapterStateOn is ignored.
        if (state == NfcAdapterState.NfcAdapterStateOff) {
            listener.onHceInterfaceState(LibSource.LibSourceHce, BleLibState.LibStateErrorNotActivated);
        }
    }

    @Override
    public void onServiceAdded(long id, BleReader mode) {
    }

    @Override
    public void onServiceEnabled(long id, BleReader mode) {
        // A new AidService replaces any existing entry for the same AID.
        activated.put(aid(id, mode), new AidService(id, mode));
        listener.onHceActivated(LibSource.LibSourceHce, id, mode);
    }

    @Override
    public void onServiceDisabled(long id, BleReader mode) {
        activated.remove(aid(id, mode));
        listener.onHceDeactivated(LibSource.LibSourceHce, id, mode);
    }

    @Override
    public void onServiceRemoved(long id, BleReader mode) {
    }

    @Override
    public void onApduForwarded(long id, BleReader mode, byte[] apdu, UUID session) {
    }

    @Override
    public void onApduReceived(byte[] apdu, UUID session) {
        this.session = session;
        // Recognises a SELECT by name: INS A4, P1 04, Lc at byte 4, and at least Lc bytes after
        // the 5-byte header. The class byte is not checked. A 13-byte APDU with Lc 8 takes bytes 5
        // to 12 as the AID.
        if (apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04 && apdu.length >= 5 + (apdu[4] & 0xFF)) {
            String aid = ErrorFactory.toHexString(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)));
            // An unknown AID leaves selected null, so a SELECT for another application ends the
            // previous selection.
            selected = activated.get(aid);
        }
        // APDUs other than SELECT also reach this check and keep going to the last selected
        // service.
        if (selected == null) {
            nfc.forwardApdu(0, BleReader.MobileAppIdMode, NOT_FOUND);
            return;
        }
        listener.onHceDataReceived(LibSource.LibSourceHce, selected.getId(), selected.getMode(), apdu, session);
    }

    @Override
    public void onLinkDeactivated(UUID session) {
        selected = null;
        this.session = null;
        // The listener hears about an NFC HCE device only when a session is given.
        if (session != null) {
            listener.onDeviceFound(session, BleDevice.NFC_HCE);
        }
    }

    private static String aid(long id, BleReader mode) {
        try {
            return new AidService(id, mode).getAid();
        } catch (AidException e) {
            // An id outside 0 to 0xFFFFFFFF has no AID, so it maps to an empty string instead of
            // throwing.
            return "";
        }
    }
}
