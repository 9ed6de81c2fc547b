package com.telmerex.mobile.sdk.repository;

/**
 * The backend client's reader slot (backend.BackendClient keeps it but never calls it, so it has
 * no members). Not the BLE engine's callback.ReaderCallback.
 */
public interface ReaderCallback {
}
