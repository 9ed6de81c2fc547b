package com.telmerex.mobile.sdk.repository;

import com.telmerex.mobile.sdk.common.RepositoryException;

import org.json.JSONArray;

/**
 * The LC messages a synchronisation takes to the backend: prepared, read, and finished once the
 * backend has answered the request that carried them.
 */
public interface SeSession {

    /**
     * Comes before readOperations, which gives what was prepared.
     */
    void prepare() throws RepositoryException;

    JSONArray readOperations() throws RepositoryException;

    /**
     * Only after the backend has answered the request that carried the read operations.
     */
    void finish() throws RepositoryException;
}
