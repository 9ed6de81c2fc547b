package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Set;

/**
 * The event types the server wants reported.
 */
public final class ValidEventFilter {

    private final Set<String> events;

    public ValidEventFilter(Set<String> events) {
        // Kept as given, not copied, so null stays null.
        this.events = events;
    }

    public Set<String> getEvents() {
        return events;
    }
}
