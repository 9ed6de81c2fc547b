/*
 * Runs `StateReader` work on one dedicated scheduler thread, wrapping each in a `Task` that
 * reports through the caller-supplied executor. `start` admits one tracked task at a time and
 * rejects new ones with `SDK_BUSY` while it is unfinished. `post` enqueues without tracking or a
 * busy check. `schedule` enqueues a `TaskResults` wrapper around a `StateCheckTask` with the
 * default backoff timeout. Because the executor has a single thread, queued work runs one item at
 * a time in submission order.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskQueue implements ReadinessChecker {

    private static final Logger logger = LoggerFactory.getLogger(TaskQueue.class);
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> newThread(runnable));
    private final Executor callbackExecutor;
    /**
     * Set only by `start`; guarded by this object's lock, so `isBusy` and `start` see a consistent
     * value.
     */
    private Task currentTask;

    private static Thread newThread(Runnable runnable) {
        return new Thread(runnable, StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006edfe), (char) (Xoroshiro128Source.getSeed() ^ 0x9482535f), (char) (SplitMix64Source.nextLong() ^ 0x286f93b4)));
    }

    public TaskQueue(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public synchronized boolean isBusy() {
        Task task = this.currentTask;
        // A finished task counts as idle, so the field is never cleared but is simply replaced by
        // the next `start`.
        return task != null && !task.isFinished();
    }

    @Override
    public synchronized void start(StateReader task) {
        Objects.requireNonNull(task);
        // The check and the assignment happen under the same lock, so two concurrent `start` calls
        // cannot both pass.
        if (!isBusy()) {
            this.currentTask = new Task(task, this.callbackExecutor);
            this.scheduler.execute(this.currentTask);
            return;
        }
        throw new ApiException(InternalErrorCode.SDK_BUSY);
    }

    @Override
    public synchronized void post(StateReader task) {
        Objects.requireNonNull(task);
        // This task is not stored in `currentTask`, so it neither blocks nor is blocked by
        // `start`'s busy check, though it shares the same thread.
        this.scheduler.execute(new Task(task, this.callbackExecutor));
    }

    @Override
    public void schedule(StateReader task) {
        Objects.requireNonNull(task);
        // The scheduler itself is passed to `TaskResults` along with the queue, so the wrapper can
        // reach both.
        this.scheduler.execute(new TaskResults(this.scheduler, new StateCheckTask(this, task), BackoffPolicy.defaultTimeout()));
    }
}
