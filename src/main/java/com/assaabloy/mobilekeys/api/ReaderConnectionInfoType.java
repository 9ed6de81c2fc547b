package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * What a reader connection reports when a command ends with other status than success.
 */
public enum ReaderConnectionInfoType {
    /**
     * Has no status word, so a lookup never matches it; it is returned only as the fallback.
     */
    INFO_NO_INFO(null),
    /** The reader asked for an application or file the phone does not hold. */
    INFO_NOT_FOUND(StatusWord.FILE_NOT_FOUND),
    /** A command could not be processed. */
    INFO_WRONG_LENGTH(StatusWord.WRONG_LENGTH),
    /** The session failed with no precise reason. */
    INFO_UNKNOWN_ERROR(StatusWord.UNKNOWN);

    private final StatusWord statusWord;

    ReaderConnectionInfoType(StatusWord statusWord) {
        this.statusWord = statusWord;
    }

    /** The type whose status word this is; INFO_NO_INFO for success and any other status. */
    public static ReaderConnectionInfoType fromStatusWord(StatusWord statusWord) {
        // Searches in declaration order. A null status word matches nothing and gives
        // INFO_NO_INFO.
        for (ReaderConnectionInfoType type : values()) {
            if (type.statusWord != null && type.statusWord.equals(statusWord)) {
                return type;
            }
        }
        return INFO_NO_INFO;
    }
}
