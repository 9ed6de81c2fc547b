/*
 * Keeps two thread-safe boolean flags, active and ready, each backed by an AtomicBoolean that
 * starts false. Each flag can be read or written under several accessor names.
 */
package com.oblevex.justinmobile.obscured;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectionFlags {

    private final AtomicBoolean active = new AtomicBoolean();
    private final AtomicBoolean ready = new AtomicBoolean();

    public final void setActive(boolean value) {
        active.set(value);
    }

    public final boolean getActive() {
        return active.get();
    }

    public final void setReady(boolean value) {
        ready.set(value);
    }

    public final boolean getReady() {
        return ready.get();
    }

    public final boolean isReady() {
        return ready.get();
    }

    /**
     * Reads the ready flag, not a separate running state.
     */
    public final boolean isRunning() {
        return ready.get();
    }

    /**
     * Writes the same active flag as setActive.
     */
    public final void setConnected(boolean value) {
        active.set(value);
    }

    public final boolean isConnected() {
        return active.get();
    }
}
