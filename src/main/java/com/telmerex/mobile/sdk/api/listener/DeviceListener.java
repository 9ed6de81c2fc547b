package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;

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
    void readerLcMessagePollingEvent(final LcMessageMode lcMessage, final RfInterface readerInfo);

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
    void readerLcMessageEvent(final byte[] readerIds, final LcMessageMode lcMessage, final RfInterface readerInfo);

    /**
     * Callback notifying an added LC message.
     *
     * @param readerId
     *              reader identifier
     * @param readerInfo
     *             reader related information.
     */
    void readerAddedLcMessageEvent(final int readerId, final RfInterface readerInfo);

    /**
     * Callback for requesting a password.
     *
     * @param readerIds
     *            reader identifiers
     * @param readerInfo
     *            reader related information.
     */
    void readerPasswordRequestEvent(final byte[] readerIds, final RfInterface readerInfo);

}
