/*
 * Carries the ProgressType of one transaction step, fixed at construction.
 */
package com.assaabloy.mobilekeys.api;

public final class ProgressEvent {

    private final ProgressType progressType;

    public ProgressEvent(ProgressType progressType) {
        this.progressType = progressType;
    }
}
