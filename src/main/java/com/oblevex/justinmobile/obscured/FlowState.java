package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.StateEnum;

/**
 * The states of the connection flows and of the v0100 session (EasyFlow states).
 */
public enum FlowState implements StateEnum {
    IDLE,
    CONNECTING,
    CONNECTED_WITH_SERVICES,
    WRITE_APP_PROTOCOL,
    READ_PROTOCOL_INFO,
    HANDLE_PROTOCOL_VERSION,
    ENABLE_INDICATION,
    WRITE_IDD_AND_AT,
    READ_RANDOM_NONCE,
    WRITE_SIGNED_RANDOM,
    PROCESS_OK;

    /**
     * Label, state name and address all return the constant's name, e.g. "IDLE".
     */
    public String getLabel() {
        return name();
    }

    public String getStateName() {
        return name();
    }

    public String getAddress() {
        return name();
    }
}
