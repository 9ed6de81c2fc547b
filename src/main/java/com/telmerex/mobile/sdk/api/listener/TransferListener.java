package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.ReaderFoundInfo;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.LcIdMode;
import com.telmerex.mobile.sdk.api.types.ApiError;

import java.util.UUID;

/**
 * Listener for notifications issued by the SDK transaction handling.
 */
public interface TransferListener extends StateListener {

    /**
     * Callback notifying the connection of a reader.
     *
     * @param timeStamp
     *             Time stamp of the transaction.
     * @param rfTechnology
     *             RF technology used for the transaction.
     * @param rounds
     *             Number of rounds related to the transaction.
     * @param lcMessageUuid
     *             UUID related to the transaction.
     * @param readerInfo
     *             reader related information.
     */
    void readerConnectEvent(final long timeStamp, final LcIdMode rfTechnology, final int rounds, final UUID lcMessageUuid, final RfInterface readerInfo);

    /**
     * Reader connect failed event.
     *
     * @param status   the status
     * @param uuid     the uuid
     * @param readerInfo reader related information
     */
    void readerConnectFailedEvent(final ApiError status, final UUID uuid, final RfInterface readerInfo);

    /**
     * Callback notifying the disconnection of a reader.
     *
     * @param uuid
     *             UUID related to the reader that disconnected.
     * @param readerInfo
     *             reader related information.
     */
    void readerDisconnectEvent(final UUID uuid, final RfInterface readerInfo);

    /**
     * Callback notifying a received reader found report.
     *
     * @param readerFoundReport
     *               the reader found report
     */
    void readerReceivedReaderFoundReportEvent(ReaderFoundInfo readerFoundReport);

}
