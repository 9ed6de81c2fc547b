/*
 * Adapts the core controller to the FileStore interface the backend client uses. Each backend file
 * record is passed to the controller, and the phone's file list is read from it. An
 * SdkRequestException from the controller is rethrown as a RepositoryException carrying the same
 * ErrorInfo, so the client deals with one exception type.
 */
package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.common.RepositoryException;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.data.FileInfo;
import com.telmerex.mobile.sdk.data.FileRecord;
import com.telmerex.mobile.sdk.repository.FileStore;

import java.util.List;

/**
 * The core's Neon files for a synchronisation: what the phone holds, and the files the backend
 * sends.
 */
public class CertificateHandler implements FileStore {

    private final SdkController controller;

    public CertificateHandler(SdkController controller) {
        this.controller = controller;
    }

    @Override
    public void storeFile(FileRecord file) throws RepositoryException {
        try {
            controller.sendRequest(file);
        } catch (SdkRequestException e) {
            // The original exception is not attached as a cause; only its ErrorInfo is passed on.
            throw new RepositoryException(e.getError());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<FileInfo> getFileInfos() throws RepositoryException {
        try {
            return controller.listCredentials();
        } catch (SdkRequestException e) {
            throw new RepositoryException(e.getError());
        }
    }
}
