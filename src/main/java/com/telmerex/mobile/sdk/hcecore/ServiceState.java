package com.telmerex.mobile.sdk.hcecore;

/**
 * Where an AID service is: added, enabled, disabled, or waiting to be enabled or disabled because
 * NFC is off (not ready) or a reader is in the field (busy).
 */
public enum ServiceState {
    /**
     * AidService counts only Enabled as active; waiting states do not.
     */
    ServiceStateAdded,
    ServiceStateEnabled,
    ServiceStateEnabled_HCE_busy,
    ServiceStateEnabled_HCE_not_ready,
    ServiceStateDisabled,
    ServiceStateDisabled_HCE_busy
}
