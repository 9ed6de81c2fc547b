package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): a request to open one lock. */
public class DKPrimaryOpenRequest {
    final TRDevice device;
    final boolean disconnectWhenDone;

    public DKPrimaryOpenRequest(TRDevice device, DKOperationAuthentication authentication, boolean disconnectWhenDone) {
        this.device = device;
        this.disconnectWhenDone = disconnectWhenDone;
    }
}
