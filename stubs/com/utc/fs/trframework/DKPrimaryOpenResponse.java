package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): the outcome of an open; no error means it opened. */
public class DKPrimaryOpenResponse {
    private final TRError error;

    DKPrimaryOpenResponse(TRError error) {
        this.error = error;
    }

    public TRError getError() {
        return error;
    }
}
