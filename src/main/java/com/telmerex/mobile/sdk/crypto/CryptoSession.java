package com.telmerex.mobile.sdk.crypto;

/**
 * The crypto session a store.DataStore is told about when its record stores change. Nothing in the
 * SDK hands one in, so it has no members yet.
 */
public interface CryptoSession {
}
