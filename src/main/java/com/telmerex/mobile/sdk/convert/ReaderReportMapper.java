/*
 * Turns a ByteSource advertisement into a ReaderFoundReport, keeping only sources in connectable
 * or sleep mode.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.ReaderState;
import com.telmerex.mobile.sdk.common.ByteSource;

public abstract class ReaderReportMapper
{

    public static ReaderFoundReport toReaderReport(ByteSource byteSource)
    {
        ReaderState readerState;
        ReaderFoundReport report = new ReaderFoundReport();
        // Any other mode leaves readerState null, and the method then returns null without
        // populating the new report, so callers must check for null.
        if(byteSource.getState().equals(ByteSource.AdvertisementMode.CONNECTABLE))
            readerState = ReaderState.CONNECTABLE;
        else if(byteSource.getState().equals(ByteSource.AdvertisementMode.SLEEP))
            readerState = ReaderState.SLEEP;
        else
            readerState = null;

        if(readerState == null)
            return null;

        // Copies each scan field across unchanged, including the scan record array and device
        // reference.
        report.populate(
                readerState,
                byteSource.getScanRecord(),
                byteSource.getRssi(),
                byteSource.getTxPower(),
                byteSource.isConnectable(),
                byteSource.getTimestamp(),
                byteSource.getReaderUuid(),
                byteSource.getDevice()
        );
        return report;
    }
}
