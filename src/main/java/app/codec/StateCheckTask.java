/*
 * A Callable that reads state only when the readiness checker is not busy, and otherwise reports a
 * pending outcome.
 */
package app.codec;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateCheckTask implements Callable<TaskResults.Outcome> {

    private static final Logger LOG = LoggerFactory.getLogger(StateCheckTask.class);

    private final ReadinessChecker readinessChecker;
    private final StateReader stateReader;

    public StateCheckTask(ReadinessChecker readinessChecker, StateReader stateReader) {
        this.readinessChecker = readinessChecker;
        this.stateReader = stateReader;
    }

    @Override
    public TaskResults.Outcome call() throws Exception {
        // Any exception from execute leaves call unchanged. In the busy case the
        // TaskResults.PENDING value is returned instead of a new Outcome.
        if (!readinessChecker.isBusy())
            return new TaskResults.Outcome(true, stateReader.execute());
        else
            return TaskResults.PENDING;
    }
}
