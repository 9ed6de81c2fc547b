package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): how an operation is authenticated. */
public class DKOperationAuthentication {
    final String pin;

    private DKOperationAuthentication(String pin) {
        this.pin = pin;
    }

    public static DKOperationAuthentication userPin(String pin) {
        return new DKOperationAuthentication(pin);
    }
}
