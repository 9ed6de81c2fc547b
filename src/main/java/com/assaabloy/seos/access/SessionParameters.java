/*
 * Immutable holder of a Select and a DisabledPrivacyKeyset, made through the nested Builder. The
 * builder checks nothing, so any unset field is null. Only the selection can be read back.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;

/**
 * What a session selects and with which privacy keys.
 */
public final class SessionParameters {

    private final Select selection;
    private final DisabledPrivacyKeyset privacyKeyset;

    private SessionParameters(Builder builder) {
        this.selection = builder.selection;
        this.privacyKeyset = builder.privacyKeyset;
    }

    public Select selection() {
        return selection;
    }

    public static final class Builder {

        private Select selection;
        private DisabledPrivacyKeyset privacyKeyset;

        public Builder setSelection(Select selection) {
            this.selection = selection;
            return this;
        }

        public Builder setPrivacyKeyset(DisabledPrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        /**
         * Copies the builder's current values, so later setter calls leave a built instance
         * unchanged.
         */
        public SessionParameters build() {
            return new SessionParameters(this);
        }
    }
}
