package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;

/**
 * The body of an endpoint property update.
 */
public class UpdateProperties {

    /**
     * The map is stored as passed, so later changes to it show in the body.
     */
    private Map<EndpointApiProperty, String> properties;

    public UpdateProperties withProperties(Map<EndpointApiProperty, String> properties) {
        this.properties = properties;
        return this;
    }
}
