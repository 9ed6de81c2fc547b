package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.StatefulContext;

/**
 * The context of the v0100 session's state machine: the lock's nonce and the audit it returns.
 */
public class SessionTransaction extends StatefulContext {

    private String nonce;
    private AuditTrail auditTrail;

    @Override
    public FlowState getState() {
        // Only FlowState states are expected; any other StateEnum throws ClassCastException.
        return (FlowState) super.getState();
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(final String nonce) {
        this.nonce = nonce;
    }

    public AuditTrail getAuditTrail() {
        return auditTrail;
    }

    public void setAuditTrail(final AuditTrail auditTrail) {
        this.auditTrail = auditTrail;
    }

    /** An event the current state has no transition for is ignored. */
    public void fire(final FlowTrigger event) {
        safeTrigger(event);
    }

    public void enqueue(final FlowTrigger event) {
        // Fires at once, as fire does; nothing is queued.
        fire(event);
    }

    /**
     * Clears the nonce and audit only; the state is left as is.
     */
    public void reset() {
        nonce = null;
        auditTrail = null;
    }
}
