package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.apdu.ApduResult;

/**
 * The applet's answer to the selection that opened a session.
 */
public final class SelectionResult {

    private final ApduResult response;

    public SelectionResult(ApduResult response) {
        // Kept as given, with no copy and no status check.
        this.response = response;
    }
}
