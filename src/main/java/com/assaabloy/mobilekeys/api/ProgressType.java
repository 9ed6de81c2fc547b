package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;

/**
 * The step a transaction is at: one for each kind of command the endpoint server sends.
 */
public enum ProgressType {
    POLL,
    UNINSTALL,
    ISSUE,
    REVOKE,
    UPDATE;

    public static ProgressType fromCommandType(SeosCommandType commandType) {
        // Matches by constant name. An unmatched command type throws IllegalArgumentException, and
        // a null one throws NullPointerException.
        return valueOf(commandType.name());
    }
}
