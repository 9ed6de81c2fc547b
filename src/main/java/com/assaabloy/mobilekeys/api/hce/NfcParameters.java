package com.assaabloy.mobilekeys.api.hce;

/**
 * How NFC (HCE) openings behave.
 */
public interface NfcParameters {

    /** Whether a reader is answered while the screen is off. */
    boolean attemptNfcWithScreenOff();

    /** Asked before each NFC transaction whether to take part in it. */
    AttemptNfcPredicate attemptNfcPredicate();

    /** Milliseconds without a command after which a session ends; 0 or less for no limit. */
    int timeout();

    /** Milliseconds to wait after the needed transactions before the next one is taken. */
    long transactionBackOff();

    /** How many transactions one opening takes. */
    int numberOfNfcTransactionsNeeded();

    /**
     * A single method, so a lambda can serve, as NfcConfiguration's ALWAYS does.
     */
    interface AttemptNfcPredicate {
        boolean attemptNfc();
    }
}
