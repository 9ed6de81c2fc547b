package com.assaabloy.mobilekeys.api.internal.readback;

import java.util.Collections;
import java.util.List;

/**
 * One round of a readback exchange: the server's command APDUs, or the applet's responses, in
 * hex.
 */
public final class Apdus {

    private final String sessionId;
    private final List<String> apdus;

    public Apdus(String sessionId, List<String> apdus) {
        this.sessionId = sessionId;
        this.apdus = apdus;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The APDUs; empty when the server sent none. */
    public List<String> getReadbackApdus() {
        // A null list reads as empty. A list that is given is returned itself, not a copy.
        return apdus == null ? Collections.emptyList() : apdus;
    }
}
