package com.telmerex.mobile.sdk.bridge;

/**
 * States of a connection context and how it opened its file.
 */
public final class LcTypes {

    private LcTypes() {
    }

    public enum DeviceState {
        eLC_State_ready,
        eLC_State_file_selected
    }

    public enum KeyType {
        /**
         * The only key type; every context opens its file with it.
         */
        eLC_KeyType_RO
    }
}
