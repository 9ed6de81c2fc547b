package com.assaabloy.mobilekeys.api.hce;

/**
 * The NFC parameters the app sets; an opening takes one transaction, answered whenever a reader
 * asks, with no session timeout and no back-off.
 */
public final class NfcConfiguration implements NfcParameters {

    /**
     * Shared, since it holds no state: every transaction is attempted.
     */
    private static final AttemptNfcPredicate ALWAYS = () -> true;

    private final boolean attemptNfcWithScreenOff;

    private NfcConfiguration(boolean attemptNfcWithScreenOff) {
        this.attemptNfcWithScreenOff = attemptNfcWithScreenOff;
    }

    @Override
    public boolean attemptNfcWithScreenOff() {
        return attemptNfcWithScreenOff;
    }

    @Override
    public AttemptNfcPredicate attemptNfcPredicate() {
        return ALWAYS;
    }

    @Override
    public int timeout() {
        // 0 means a session never times out, by NfcParameters' rule.
        return 0;
    }

    @Override
    public long transactionBackOff() {
        return 0;
    }

    @Override
    public int numberOfNfcTransactionsNeeded() {
        return 1;
    }

    public static final class Builder {

        /**
         * False unless set, so by default readers are answered only with the screen on.
         */
        private boolean attemptNfcWithScreenOff;

        /** Answering readers with the screen off lets a phone in a pocket open doors: off by default. */
        public Builder unsafe_setAttemptNfcWithScreenOff(boolean attemptNfcWithScreenOff) {
            this.attemptNfcWithScreenOff = attemptNfcWithScreenOff;
            return this;
        }

        public NfcConfiguration build() {
            return new NfcConfiguration(attemptNfcWithScreenOff);
        }
    }
}
