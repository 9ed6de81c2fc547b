package com.telmerex.mobile.sdk.data;

/**
 * Kind of an LC message: for the mobile app or for an LC project.
 */
public enum ApduCommand2 {
    /**
     * Neither kind carries a value; the ordinal follows this order.
     */
    LCMOB, LCPROJ
}
