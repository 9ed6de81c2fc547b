/*
 * Extends FlowContextImpl with a current ProtocolInfo slot, reachable under two getter and setter
 * names, and narrows getState to FlowState.
 */
package com.oblevex.justinmobile.obscured;

public final class ResettableHolder extends FlowContextImpl {

    private ProtocolInfo current;

    public final ProtocolInfo getCurrent() {
        return current;
    }

    public final void setCurrent(ProtocolInfo currentProtocolInfo) {
        current = currentProtocolInfo;
    }

    public final ProtocolInfo getProtocolInfo() {
        return current;
    }

    public final void setProtocolInfo(ProtocolInfo currentProtocolInfo) {
        current = currentProtocolInfo;
    }

    @Override
    public FlowState getState() {
        // The cast throws ClassCastException when the inherited state is not a FlowState.
        return (FlowState) super.getState();
    }

    public final FlowState currentState() {
        return getState();
    }

    @Override
    public void reset() {
        // Clears the inherited data field and the ProtocolInfo slot without calling super.reset.
        super.data = null;
        current = null;
    }
}
