package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessage;
import com.telmerex.mobile.sdk.api.types.ReaderInfo;

/**
 * Listener for notifications issued by the SDK reader connection.
 */
public interface DeviceListener extends StateListener {

    /**
     * Callback notifying an LC message polling by a reader.
     *
     * @param lcMessage
     *           reference to the lcMessage object
     * @param readerInfo
     *           reference to the specific reader
     */
    void readerLcMessagePollingEvent(final LcMessage lcMessage, final ReaderInfo readerInfo);

    /**
     * Callback notifying an LC message from a reader.
     *
     * @param readerIds
     *              reader identifiers
     * @param lcMessage
     *           reference to the lcMessage object
     * @param readerInfo
     *           reference to the specific reader
     */
    void readerLcMessageEvent(final byte[] readerIds, final LcMessage lcMessage, final ReaderInfo readerInfo);

    /**
     * Callback notifying an added LC message.
     *
     * @param readerId
     *              reader identifier
     * @param readerInfo
     *             reader related information.
     */
    void readerAddedLcMessageEvent(final int readerId, final ReaderInfo readerInfo);

    /**
     * Callback for requesting a password.
     *
     * @param readerIds
     *            reader identifiers
     * @param readerInfo
     *            reader related information.
     */
    void readerPasswordRequestEvent(final byte[] readerIds, final ReaderInfo readerInfo);

}
