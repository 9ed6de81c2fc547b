/*
 * The types of setup command the endpoint server can send.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SetupCommandType {
    PERSONALIZE,
    CDM,
    POLL,
    AKE
}
