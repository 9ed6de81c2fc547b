package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.repository.ReaderCallback;

/**
 * Fills the backend client's reader slot, which the client never calls.
 */
public class ConfigHandler implements ReaderCallback {

    private final SdkController controller;

    /**
     * ReaderCallback requires no methods, so this class has none.
     */
    public ConfigHandler(SdkController controller) {
        this.controller = controller;
    }
}
