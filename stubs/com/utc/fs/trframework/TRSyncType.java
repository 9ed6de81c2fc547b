package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): the kinds of server sync. */
public enum TRSyncType {
    TRSyncTypeFull
}
