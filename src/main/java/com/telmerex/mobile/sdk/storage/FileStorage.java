package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;

import java.util.ArrayList;

/**
 * The plugin's file storage as the LC interface controller and the LC service operations use it:
 * the ids of the files it holds, a file's entry by its id (null when it is not held), the file
 * put or replaced as a main file, its removal (marked, then the marked ones purged), and a way
 * to stop and close it.
 */
public interface FileStorage {

    void cancelOperations();

    void close() throws StorageException;

    /**
     * The ids of the files held, as a raw list.
     */
    ArrayList listFiles() throws StorageException;

    /**
     * A file that is not held gives null, not an exception.
     */
    CardEntry getEntry(ApduBuffer name) throws FolderException;

    void updateEntry(ApduBuffer name, ApduBuffer value, byte[] data) throws FolderException;

    /**
     * Only marks the file; it is gone once syncDatabase purges the marked ones.
     */
    void deleteEntry(ApduBuffer buffer) throws FolderException;

    void syncDatabase() throws FolderException;
}
