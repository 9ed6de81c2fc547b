package com.assaabloy.mobilekeys.api;

/**
 * Options of an endpoint setup; the defaults are the only ones the builder offers.
 */
public final class EndpointSetupConfiguration {

    /**
     * Carries no fields, so every built instance is interchangeable.
     */
    private EndpointSetupConfiguration() {
    }

    public static final class Builder {

        public EndpointSetupConfiguration build() {
            return new EndpointSetupConfiguration();
        }
    }
}
