package com.assaabloy.mobilekeys.api.ble;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root opening trigger of a scan configuration: it holds the triggers that decide openings,
 * which the app may add and remove while scanning runs.
 */
public final class OpeningTriggerMediator {

    private final List<OpeningTrigger> triggers = new CopyOnWriteArrayList<>();

    OpeningTriggerMediator(OpeningTrigger[] openingTriggers) {
        for (OpeningTrigger trigger : openingTriggers) {
            add(trigger);
        }
    }

    /** Adds a trigger once; adding it again changes nothing. */
    public void add(OpeningTrigger trigger) {
        if (!triggers.contains(trigger)) {
            triggers.add(trigger);
        }
    }

    public void remove(OpeningTrigger trigger) {
        triggers.remove(trigger);
    }
}
