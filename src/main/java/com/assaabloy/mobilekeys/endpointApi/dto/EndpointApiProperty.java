package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * The endpoint properties the server keeps for a device.
 */
public enum EndpointApiProperty {
    ACCESS_TOKEN,
    PUSH_ID
}
