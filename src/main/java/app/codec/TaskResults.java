/*
 * Runs a Callable again and again on a ScheduledExecutorService until it reports done, as a
 * FutureTask whose value is the final Outcome. An exception thrown by the work counts as not done.
 * A done outcome dispatches its callback and completes the future. Otherwise the task reschedules
 * itself with a growing delay until the retries run out, then dispatches the last outcome's
 * callback and fails the future with a TimeoutException.
 */
package app.codec;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskResults extends FutureTask<TaskResults.Outcome> {

    private static final Logger LOG = LoggerFactory.getLogger(TaskResults.class);
    /**
     * Stands in for a run whose work threw; its null callback means nothing is dispatched for it.
     */
    public static final Outcome PENDING = new Outcome(false, null);

    private final Callable<Outcome> work;
    private final BackoffPolicy policy;
    private final ScheduledExecutorService scheduler;

    private int currentDelay;
    private int attempts = 0;

    public TaskResults(ScheduledExecutorService scheduler, Callable<Outcome> work, BackoffPolicy policy) {
        super(work);

        this.work = work;
        this.scheduler = scheduler;
        this.policy = policy;

        this.currentDelay = policy.getInitialDelay();
    }

    private void dispatch(MigrationResult callback) {
        if (callback != null) {
            this.scheduler.execute(new ListenerNotifier(callback));
        }
    }

    private void scheduleRetry() {
        // The delay grows after each scheduling: with an initial delay of 100 and a multiplier of
        // 2, the waits are 100, 200, 400.
        this.scheduler.schedule(this, currentDelay, policy.getTimeUnit());
        currentDelay *= policy.getMultiplier();
    }

    @Override
    public void run() {
        Outcome outcome = PENDING;
        try {
            outcome = this.work.call();
        } catch (Exception e) {
            // a failing attempt is treated as not done
        }

        if (outcome.done) {
            dispatch(outcome.callback);
            this.set(outcome);
        } else {
            // With getMaxRetries of 3, the work runs at most four times; the fourth failure makes
            // attempts 4, which is more than 3, and the future fails.
            if (++attempts <= policy.getMaxRetries()) {
                scheduleRetry();
            } else {
                dispatch(outcome.callback);
                this.setException(new TimeoutException("Not done after " + policy.getMaxRetries() + " retries"));
            }
        }

    }

    public static class Outcome {

        public final boolean done;
        public final MigrationResult callback;

        public Outcome(boolean done, MigrationResult callback) {
            this.done = done;
            this.callback = callback;
        }

    }

}
