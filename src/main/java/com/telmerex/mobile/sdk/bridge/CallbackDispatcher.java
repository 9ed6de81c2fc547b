/*
 * Sits between InterfaceManager and the CardSession. Events coming up from the manager are
 * forwarded to session methods: interface state, device found, errors, advertisements, activation
 * and deactivation. Query and control calls going down (isReady, activate, deactivate,
 * deactivateAll and the status checks) are passed straight to the manager. Upward forwarding is
 * skipped when the session is null, but downward calls assume a manager was supplied.
 * Advertisements are the only events reshaped here: their raw bytes are decoded into a ByteSource
 * before forwarding.
 */
package com.telmerex.mobile.sdk.bridge;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.connection.InterfaceException;
import com.telmerex.mobile.sdk.common.ByteSource;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceEvent;
import com.telmerex.mobile.sdk.status.InterfaceType;

import java.util.Arrays;
import java.util.UUID;

public class CallbackDispatcher {

    /**
     * Receiver for upward events; may be null, in which case every on* method does nothing.
     */
    private final CardSession callback;
    /**
     * Target of every downward call; it is used without a null check.
     */
    private InterfaceManager manager;

    public CallbackDispatcher(CardSession callback, InterfaceManager manager) {
        this.callback = callback;
        this.manager = manager;
    }

    /**
     * Forwarded to the session's setConfig, already translated into app-level type and event by
     * InterfaceManager.
     */
    public void onInterfaceState(InterfaceType transportType, InterfaceEvent status) {
        if(this.callback != null) {
            this.callback.setConfig(transportType, status);
        }
    }

    /**
     * Only reached after InterfaceManager's registry unbind returned true for this device;
     * forwarded to the session's cancelSession with the id and type swapped in argument order.
     */
    public void onDeviceFound(InterfaceType transportType, UUID transportId) {
        if(this.callback != null) {
            this.callback.cancelSession(transportId, transportType);
        }
    }

    public void onError(ErrorInfo errorInfo, InterfaceType transportType, UUID transportId) {
        if(this.callback != null) {
            this.callback.readResponse(errorInfo, transportId, transportType);
        }
    }

    /**
     * Decodes an advertisement into a ByteSource and hands it to the session's sendCommand. Any
     * failure is thrown and swallowed below, so the advertisement is silently dropped. Failures
     * include a null device, a bad first byte, a malformed TLV or an out-of-range field.
     */
    public void onAdvertisement(byte[] data, boolean telmerexTlv, long ref, int rssi, int fwVersion, UUID transportId, BluetoothDevice device, InterfaceType transportType) {
        try {
            if(device != null) {
                TlvParser parser = new TlvParser();
                ByteSource.AdvertisementMode mode;
                byte[] payload;
                // TLV layout: a leading 0x00 marker byte, then field 0 holding a one-byte mode,
                // then field 1 holding a 1 to 8 byte payload.
                if(telmerexTlv) {
                    if(data[0] != (byte)0x00) {
                        throw new Exception();
                    }
                    // The marker byte is stripped so the parser sees only the TLV fields.
                    parser.parse(Arrays.copyOfRange(data, 1, data.length));
                    TlvField field = parser.getField(0);
                    if(field.getLength() != 1) {
                        throw new Exception();
                    }
                    // Mode byte 0 maps to CONNECTABLE and 1 to SLEEP. For example, a field 0 of
                    // {0x1} yields SLEEP, while {0x2} drops the whole advertisement.
                    switch (field.getValue()[0]) {
                        case 0x0:
                            mode = ByteSource.AdvertisementMode.CONNECTABLE;
                            break;
                        case 0x1:
                            mode = ByteSource.AdvertisementMode.SLEEP;
                            break;
                        default:
                            throw new Exception();
                    }
                    field = parser.getField(1);
                    // A payload of zero bytes or of nine or more bytes rejects the advertisement.
                    if(field.getLength() > 8 || field.getLength() < 1) {
                        throw new Exception();
                    }
                    payload = field.getValue();
                }
                else {
                    // Advertisements without the TLV format are treated as connectable with an
                    // empty payload.
                    mode = ByteSource.AdvertisementMode.CONNECTABLE;
                    payload = new byte[0];
                }
                ByteSource result = new ByteSource(mode, payload, rssi, fwVersion, ref, transportId, device);
                if(this.callback != null) {
                    this.callback.sendCommand(transportType, result);
                }
            }
            else {
                throw new Exception();
            }
        }
        catch (Exception ignore) { }
    }

    public boolean isReady() {
        return this.manager.isReady();
    }

    /**
     * Delegates to checkActivation, where BLE types report true without asking the library.
     */
    public boolean isActivated(long ref, IdModeSetting idMode, InterfaceType transportType) throws InterfaceException {
        return this.manager.checkActivation(ref, idMode, transportType);
    }

    public boolean isConnected(InterfaceType transportType) {
        return this.manager.isInterfaceAvailable(transportType);
    }

    public boolean isEnabled(long ref, IdModeSetting idMode, InterfaceType transportType) {
        // Backed by canSendHce, which only answers for HCE; every other transport yields false.
        return this.manager.canSendHce(ref, idMode, transportType);
    }

    public void deactivateAll() {
        this.manager.shutdown();
    }

    public boolean activate(long ref, IdModeSetting idMode, InterfaceType preferredInterface) throws InterfaceException {
        return this.manager.activate(ref, idMode, preferredInterface);
    }

    public void onActivated(long ref, IdModeSetting idMode, InterfaceType transportType) {
        if(this.callback != null) {
            this.callback.deleteEntry(ref, idMode, transportType);
        }
    }

    public void onDeactivated(long ref, IdModeSetting idMode, InterfaceType transportType) {
        if(this.callback != null) {
            this.callback.writeEntry(ref, idMode, transportType);
        }
    }

    public boolean deactivate(long ref, IdModeSetting idMode, InterfaceType transportType) {
        return this.manager.deactivate(ref, idMode, transportType);
    }
}
