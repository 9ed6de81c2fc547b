package com.telmerex.mobile.sdk.repository;

import com.telmerex.mobile.sdk.common.RepositoryException;
import com.telmerex.mobile.sdk.data.FileInfo;
import com.telmerex.mobile.sdk.data.FileRecord;

import java.util.List;

/**
 * The phone's Neon files as a synchronisation reports and receives them.
 */
public interface FileStore {

    /**
     * Takes a file the synchronisation brought for the phone.
     */
    void storeFile(FileRecord file) throws RepositoryException;

    /**
     * The phone's files, as a synchronisation reports them.
     */
    List<FileInfo> getFileInfos() throws RepositoryException;
}
