/*
 * Gives each session a label built from a counter shared by all subclasses plus its class's simple
 * name, and toString and hashCode use that label. register and unregister pass the Session2 and
 * this session on to the StateMachine set by setManager. setManager must be called first, or both
 * throw NullPointerException. markDone sets the done flag that isDone reports and counts down a
 * one-count latch.
 */
package com.oblevex.justinmobile.obscured;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseSession implements Serializable {

    private static final long serialVersionUID = 2324535129909715649L;
    private static volatile long nextId = 1L;
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final CountDownLatch latch = new CountDownLatch(1);
    private final String label;
    private StateMachine manager;
    private Addressable address;
    private Session2 session;

    public BaseSession() {
        // The first session created gets a label like 1:ClassName, and later ones count up from
        // there. A subclass that overrides generateId has its override run before its own fields
        // are set.
        this.label = generateId() + ":" + getClass().getSimpleName();
    }

    public Addressable getAddress() {
        return this.address;
    }

    protected void setManager(final StateMachine parent) {
        this.manager = parent;
    }

    void setSession(final Session2 session) {
        this.session = session;
    }

    public void setAddress(final Addressable address) {
        this.address = address;
    }

    public boolean register(final Session2 session) {
        return manager.register(session, this);
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BaseSession other = (BaseSession) obj;
        // Matches only when both objects hold the same label String instance.
        return label == other.label;
    }

    protected String generateId() {
        return Long.toString(nextId++);
    }

    protected void markDone() {
        done.set(true);
        latch.countDown();
    }

    public void unregister(final Session2 session) {
        manager.unregister(session, this);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    public boolean isDone() {
        return done.get();
    }

    @Override
    public String toString() {
        return this.label;
    }
}
