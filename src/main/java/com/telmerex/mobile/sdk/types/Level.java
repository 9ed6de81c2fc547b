package com.telmerex.mobile.sdk.types;

/**
 * Protection level of the module's data.
 */
public enum Level {
    /**
     * The only level; it is lower case, so valueOf needs "high" exactly.
     */
    high
}
