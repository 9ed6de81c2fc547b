/*
 * Pins two lookups that turn raw codes into enum values: reader connection info from an APDU
 * status word, and an internal error code from an HTTP status code.
 */
package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.StatusWord;

import org.junit.Test;

public class StatusCodesTest {

    @Test
    public void readerConnectionInfoComesFromTheStatusWord() {
        assertEquals(ReaderConnectionInfoType.INFO_NOT_FOUND, ReaderConnectionInfoType.fromStatusWord(StatusWord.FILE_NOT_FOUND));
        assertEquals(ReaderConnectionInfoType.INFO_WRONG_LENGTH, ReaderConnectionInfoType.fromStatusWord(StatusWord.WRONG_LENGTH));
        // Two status words outside the named constants map differently: 6F00 gives
        // INFO_UNKNOWN_ERROR, while 6982, like success, gives INFO_NO_INFO.
        assertEquals(ReaderConnectionInfoType.INFO_UNKNOWN_ERROR,
                ReaderConnectionInfoType.fromStatusWord(StatusWord.parse(HexUtils.toBytes("6F00"))));
        assertEquals(ReaderConnectionInfoType.INFO_NO_INFO, ReaderConnectionInfoType.fromStatusWord(StatusWord.NO_ERROR));
        assertEquals(ReaderConnectionInfoType.INFO_NO_INFO,
                ReaderConnectionInfoType.fromStatusWord(StatusWord.parse(HexUtils.toBytes("6982"))));
    }

    @Test
    public void internalErrorComesFromTheHttpStatusCode() {
        // Both ends of 400 to 499 are checked, then 500 and 503; a redirect code such as 302 and
        // 600, past the 5xx range, both fall back to INTERNAL_ERROR.
        assertEquals(InternalErrorCode.ENDPOINT_ERROR, InternalErrorCode.fromStatusCode(400));
        assertEquals(InternalErrorCode.ENDPOINT_ERROR, InternalErrorCode.fromStatusCode(499));
        assertEquals(InternalErrorCode.SERVER_COMMUNICATION_FAILED, InternalErrorCode.fromStatusCode(500));
        assertEquals(InternalErrorCode.SERVER_COMMUNICATION_FAILED, InternalErrorCode.fromStatusCode(503));
        assertEquals(InternalErrorCode.INTERNAL_ERROR, InternalErrorCode.fromStatusCode(302));
        assertEquals(InternalErrorCode.INTERNAL_ERROR, InternalErrorCode.fromStatusCode(600));
    }
}
