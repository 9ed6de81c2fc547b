package com.assaabloy.mobilekeys.api;

/**
 * What the app adds to the events the SDK reports.
 */
public final class EventParameters {

    /**
     * Boxed so that null means no custom value, distinct from zero.
     */
    private final Integer customEventValue;

    /** @param customEventValue a value of the app's own, or null for none */
    public EventParameters(Integer customEventValue) {
        this.customEventValue = customEventValue;
    }

    public Integer customEventValue() {
        return customEventValue;
    }
}
