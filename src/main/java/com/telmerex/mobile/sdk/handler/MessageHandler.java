package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.common.RepositoryException;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.repository.SeSession;

import org.json.JSONArray;

/**
 * The LC messages queued for the backend: marked pending before a synchronisation, read into its
 * request, and removed once the backend has answered that request.
 */
public class MessageHandler implements SeSession {

    private final SdkController controller;

    public MessageHandler(SdkController controller) {
        this.controller = controller;
    }

    /**
     * Must run before readOperations, which reads what this marks pending.
     */
    @Override
    public void prepare() throws RepositoryException {
        try {
            controller.connect();
        } catch (SdkRequestException e) {
            throw new RepositoryException(e.getError());
        }
    }

    @Override
    public JSONArray readOperations() throws RepositoryException {
        try {
            return controller.fetchJsonData();
        } catch (SdkRequestException e) {
            throw new RepositoryException(e.getError());
        }
    }

    @Override
    public void finish() throws RepositoryException {
        try {
            // Removes the pending messages, so call it only after the backend has answered the
            // request that carried them.
            controller.stop();
        } catch (SdkRequestException e) {
            throw new RepositoryException(e.getError());
        }
    }
}
