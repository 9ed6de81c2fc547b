package com.telmerex.mobile.sdk.status;

/**
 * The state an RF interface reports to the plugin.
 */
public enum InterfaceEvent {
    /**
     * The last three values report errors; the others are ordinary states.
     */
    InterfaceStateUnknown,
    InterfaceStateInitDone,
    InterfaceStateDisabled,
    InterfaceStateEnabled,
    InterfaceStateConnected,
    InterfaceStateDisconnected,
    InterfaceStateErrorNotSupported,
    InterfaceStateErrorNotActivated,
    InterfaceStateErrorGeneral
}
