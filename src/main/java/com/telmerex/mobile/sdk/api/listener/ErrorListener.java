package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.NeonSubFileInfo;
import com.telmerex.mobile.sdk.api.types.RfInterface;

/**
 * Listener for file related notifications from readers and the backend.
 */
public interface ErrorListener extends StateListener {

    /**
     * Callback notifying about a reader request for reading a file.
     *
     * @param neonFile
     *                 the file that the reader wanted to read.
     * @param readerInfo
     *                 reader related information.
     */
    void readerReadNeonFileEvent(final NeonFileInfo neonFile, final RfInterface readerInfo);

    /**
     * Callback notifying about a reader request for writing a file.
     *
     * @param neonFile
     *                 the file that the reader wanted to write.
     * @param readerInfo
     *                 reader related information.
     */
    void readerWriteNeonFileEvent(final NeonFileInfo neonFile, final RfInterface readerInfo);

    /**
     * Callback notifying about a reader request for reading a sub file of a file.
     *
     * @param neonSubFile
     *                 the sub file that the reader wanted to read from.
     * @param neonFile
     *                 the file that the reader wanted to read from.
     * @param readerInfo
     *                 reader related information.
     */
    void readerReadNeonSubFileEvent(final NeonSubFileInfo neonSubFile, final NeonFileInfo neonFile, final RfInterface readerInfo);

    /**
     * Callback notifying about a reader request for writing a sub file of a file.
     *
     * @param neonSubFile
     *                 the sub file that the reader wanted to write to.
     * @param neonFile
     *                 the file that the reader wanted to write to.
     * @param readerInfo
     *                 reader related information.
     */
    void readerWriteNeonSubFileEvent(final NeonSubFileInfo neonSubFile, final NeonFileInfo neonFile, final RfInterface readerInfo);

    /**
     * Callback notifying about a file changed by the backend.
     *
     * @param neonFile
     *                 the changed file.
     */
    void backendNeonFileChangedEvent(final NeonFileInfo neonFile);

  
}
