package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.codec.BleModeState;
import app.codec.OpenReaderTask;
import app.codec.OpeningDecider;

/**
 * The root opening trigger of a scan configuration: it holds the triggers that decide openings,
 * which the app may add and remove while scanning runs. While a BLE session scans (create), it
 * lists the session's readers, asks the triggers about each reader heard, and opens readers.
 */
public final class OpeningTriggerMediator {

    /**
     * Copy-on-write, so onReaderUpdated can iterate while the app adds or removes triggers on
     * another thread. Triggers are asked in the order they were added.
     */
    private final List<OpeningTrigger> triggers = new CopyOnWriteArrayList<>();
    private volatile BleModeState session;

    OpeningTriggerMediator(OpeningTrigger[] openingTriggers) {
        for (OpeningTrigger trigger : openingTriggers) {
            add(trigger);
        }
    }

    /** Adds a trigger once; adding it again changes nothing. */
    public void add(OpeningTrigger trigger) {
        // Equality is the trigger's own equals, so two equal triggers count as one.
        if (!triggers.contains(trigger)) {
            triggers.add(trigger);
        }
    }

    public void remove(OpeningTrigger trigger) {
        triggers.remove(trigger);
    }

    /** The BLE session whose readers the triggers open. */
    public void create(BleModeState session) {
        this.session = session;
    }

    /** The readers the scan hears now, strongest first; none while no session scans. */
    public List<Reader> listReaders() {
        BleModeState current = session;
        // The field is read once into a local, so a session replaced by create() mid-call is used
        // whole or not at all.
        return current == null ? Collections.emptyList() : current.listReaders();
    }

    /** Opens the reader over BLE in the session's thread. */
    public void openReader(Reader reader, OpeningType openingType) {
        BleModeState current = session;
        if (current != null) {
            // The opening runs later on the session's thread, not in this call. With no session it
            // is dropped without notice.
            current.postTask(new OpenReaderTask(current, reader, openingType));
        }
    }

    /**
     * A reader was heard: the first trigger that wants it opened decides how; the opening goes
     * over BLE unless the trigger's connection mode sends it to the network.
     */
    public void onReaderUpdated(Context context, Reader reader, List<Reader> readersInProximity) {
        for (OpeningTrigger trigger : triggers) {
            OpeningType openingType = trigger.openingFor(reader, readersInProximity);
            if (openingType != null) {
                // The network action passed here ignores its arguments and does nothing. Only a
                // true result leads to an opening, and that opening goes over BLE.
                if (OpeningDecider.decide(context, trigger, openingType, reader, (networkReader, type, fallback) -> { }, null)) {
                    openReader(reader, openingType);
                }
                // The first trigger that names a type ends the search, even when nothing is
                // opened, so later triggers are not asked.
                return;
            }
        }
    }
}
