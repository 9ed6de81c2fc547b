package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): how an operation is authenticated. */
public class DKOperationAuthentication {
    public static DKOperationAuthentication userPin(String pin) {
        return new DKOperationAuthentication();
    }
}
