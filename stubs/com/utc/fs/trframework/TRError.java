package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): an error with its code and message. */
public class TRError {
    private final TRFrameworkError errorCode;
    private final String errorMessage;

    TRError(TRFrameworkError errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public TRFrameworkError getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
