package com.telmerex.mobile.sdk.repository;

import com.telmerex.mobile.sdk.common.RepositoryException;

import org.json.JSONArray;

/**
 * Runs the secure element operations a synchronisation brings and gives their results.
 */
public interface SeProcessor {

    /**
     * Takes the operations a synchronisation brought and returns their results.
     */
    JSONArray process(JSONArray operations) throws RepositoryException;
}
