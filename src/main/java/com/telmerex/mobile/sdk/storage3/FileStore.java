package com.telmerex.mobile.sdk.storage3;

import android.content.Context;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;

import java.util.List;

/**
 * Responsible for storing and reading files to/from a file system. 
 * You have to call initialize() method before usage of any other function of this component.
 */
public interface FileStore {

    /**
     * Initialize the filestore inside a folder.
     * @param folder
     * @param context
     * @throws FileStorageException when a storage exception is occurred
     */
    public void initialize(String folder, Context context) throws FileStorageException;

    /**
     * List files inside a folder
     * @return List of files inside a folder
     * @throws FileStorageException
     */
    public List listFiles() throws FileStorageException;

    /**
     * Delete a file from a folder
     * @param file file name as APDU buffer
     * @throws FileStorageException
     */
    public void deleteFile(ApduBuffer file) throws FileStorageException;

    /**
     * Processes a file resource that matches with the given parameter
     *
     * @param file name as APDU buffer
     * @return the file content as byte array
     * @throws FileStorageException
     */
    public byte[] readFile(ApduBuffer file) throws FileStorageException;

}
