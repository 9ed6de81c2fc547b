package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): a sync request and its completion callback. */
public class TRSyncRequest {
    final TRSyncType syncType;
    TRFramework.TRErrorDelegate syncCompleted;

    private TRSyncRequest(TRSyncType syncType) {
        this.syncType = syncType;
    }

    public static TRSyncRequest requestWithSyncType(TRSyncType syncType) {
        return new TRSyncRequest(syncType);
    }

    public void setSyncCompletedCallback(TRFramework.TRErrorDelegate callback) {
        syncCompleted = callback;
    }
}
