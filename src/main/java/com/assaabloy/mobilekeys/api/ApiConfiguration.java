/*
 * Settings made through the nested Builder. The private constructor copies the builder's three
 * fields, so setters called on the builder afterwards do not change a configuration already built.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;

/**
 * How the app identifies itself to the SDK, and how NFC openings behave.
 */
public final class ApiConfiguration {

    private final String applicationId;
    private final String applicationDescription;
    private final NfcParameters nfcParameters;

    private ApiConfiguration(Builder builder) {
        this.applicationId = builder.applicationId;
        this.applicationDescription = builder.applicationDescription;
        this.nfcParameters = builder.nfcParameters;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationDescription() {
        return applicationDescription;
    }

    public NfcParameters getNfcParameters() {
        return nfcParameters;
    }

    public static final class Builder {

        /**
         * An application id that is never set stays null, and MobileKeysApi.initialize hands it on
         * unchanged to the tracker and the event reporter.
         */
        private String applicationId;
        private String applicationDescription;
        /**
         * Unless setNfcParameters is called, each builder starts with the parameters of a default
         * NfcConfiguration builder.
         */
        private NfcParameters nfcParameters = new NfcConfiguration.Builder().build();

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public Builder setNfcParameters(NfcConfiguration nfcConfiguration) {
            this.nfcParameters = nfcConfiguration;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current values, so one builder
         * can build several.
         */
        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
