package com.telmerex.mobile.sdk.api.types;

import java.util.Map;

/**
 * A Neon file as the app sees it. It is also the handle the app passes back to name a file.
 */
public interface NeonFileInfo {

    Map<String, PropertyInfo> getProperties();

    String getDefaultName();

    /**
     * Check this before getFileId, as hasDefaultName is checked before getDefaultName.
     */
    boolean hasFileId();

    boolean hasDefaultName();

    FileState getState();

    long getExpiry();

    byte[] getFileId();
}
