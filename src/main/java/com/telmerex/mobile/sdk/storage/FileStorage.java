package com.telmerex.mobile.sdk.storage;

import java.util.ArrayList;

/**
 * The plugin's file storage as the LC interface controller uses it: the ids of the files it holds,
 * and a way to stop and close it.
 */
public interface FileStorage {

    void cancelOperations();

    void close() throws StorageException;

    ArrayList listFiles() throws StorageException;
}
