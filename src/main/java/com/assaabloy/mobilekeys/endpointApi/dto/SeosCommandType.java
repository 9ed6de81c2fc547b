/*
 * The kinds of SEOS command that a SeosCommand from the server carries.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SeosCommandType {
    POLL,
    UNINSTALL,
    ISSUE,
    REVOKE,
    UPDATE
}
