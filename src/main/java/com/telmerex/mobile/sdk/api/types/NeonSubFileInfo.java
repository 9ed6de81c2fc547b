package com.telmerex.mobile.sdk.api.types;

/**
 * A sub file of a Neon file, reported when a reader reads or writes it.
 */
public interface NeonSubFileInfo {

    /**
     * Check this before reading getFileId.
     */
    boolean hasFileId();

    byte[] getFileId();
}
