package com.telmerex.mobile.sdk.hce;

/**
 * The state of host card emulation.
 */
public enum HceState {
    /**
     * HceStateInit has no case in HceInterface and maps to LibStateUnknown.
     */
    HceStateInit,
    HceStateInitDone,
    HceStateIdle,
    HceStateNotActive,
    HceStateActive,
    HceStateConnected,
    HceStateDisconnected,
    HceStateErrorNotSupported
}
