package com.telmerex.mobile.sdk.hcecore;

import com.telmerex.mobile.sdk.lib.BleReader;

import java.util.Locale;

/**
 * An id, in an id mode, offered to NFC readers under its own AID: F0, "TL", the mode (01 mobile
 * app id, 02 project id) and the id in four bytes.
 */
public class AidService {

    private final long id;
    private final BleReader mode;
    /**
     * A new service starts as added; only setState moves it on.
     */
    private ServiceState state = ServiceState.ServiceStateAdded;

    public AidService(long id, BleReader mode) {
        this.id = id;
        this.mode = mode;
    }

    public String getAid() throws AidException {
        // The id must fit four unsigned bytes, 0 to 4294967295.
        if (id < 0 || id > 0xFFFFFFFFL) {
            throw new AidException("No AID for id " + id);
        }
        // Any mode other than ProjectIdMode gets 01. E.g. project id 300 gives F0544C020000012C.
        return String.format(Locale.ROOT, "F0544C%02X%08X", mode == BleReader.ProjectIdMode ? 2 : 1, id);
    }

    public long getId() {
        return id;
    }

    public BleReader getMode() {
        return mode;
    }

    public void setState(ServiceState state) {
        this.state = state;
    }

    public boolean isActive() {
        return state == ServiceState.ServiceStateEnabled;
    }

    public boolean isEnablePending() {
        return state == ServiceState.ServiceStateEnabled_HCE_busy;
    }

    public boolean isDisablePending() {
        return state == ServiceState.ServiceStateDisabled_HCE_busy;
    }

    public boolean isEnabledHceNotReady() {
        return state == ServiceState.ServiceStateEnabled_HCE_not_ready;
    }

    /**
     * Only enable or disable waiting on a reader counts as busy; waiting on NFC does not.
     */
    public boolean isBusy() {
        return isEnablePending() || isDisablePending();
    }
}
