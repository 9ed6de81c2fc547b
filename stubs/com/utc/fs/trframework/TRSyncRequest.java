package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): a sync request and its completion callback. */
public class TRSyncRequest {
    TRFramework.TRErrorDelegate syncCompleted;

    public static TRSyncRequest requestWithSyncType(TRSyncType syncType) {
        return new TRSyncRequest();
    }

    public void setSyncCompletedCallback(TRFramework.TRErrorDelegate callback) {
        syncCompleted = callback;
    }
}
