/*
 * Outcome of a SEOS command, sent back in SeosAcknowledgement.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum CommandStatus {
    OK,
    FAILED
}
