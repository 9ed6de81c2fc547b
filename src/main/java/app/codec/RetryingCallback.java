/*
 * Schedules a RetryTask on the executor, either at once when the service reports ready or later,
 * when the service calls back onTransactionStarted on this registered listener. lastScheduledAt
 * records when the latest task was submitted and is reset to 0 if submission throws. retryIfStale
 * uses that time to dispatch again only after 5000 ms have passed. The two transaction callbacks
 * do nothing.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingCallback implements NetworkMonitorListener, MobileKeysCallback {

    private static final Logger LOG = LoggerFactory.getLogger(RetryingCallback.class);

    private static final long RETRY_WINDOW_MS = 5000;

    private final SdkInfo service;
    private final TaskExecutor executor;
    private final SeosSecureElement settings;
    /**
     * Zero means nothing has been submitted yet or the last submission failed, which makes
     * isWithinWindow false for any normal clock value.
     */
    private long lastScheduledAt = 0;

    public RetryingCallback(TaskExecutor executor, SdkInfo service, SeosSecureElement settings) {
        this.executor = executor;
        this.service = service;
        this.settings = settings;
    }

    /**
     * Both recording a submission and checking the window read the time through this method.
     */
    public long currentTime() {
        return System.currentTimeMillis();
    }

    public void requestRetry() {
        dispatchRetry();
    }

    private void scheduleTask() {
        try {
            this.lastScheduledAt = currentTime();
            this.executor.execute(new RetryTask(this.settings, this));
        } catch (Exception e) {
            // Cleared so that the next retryIfStale dispatches at once instead of waiting out the
            // window.
            this.lastScheduledAt = 0;
        }
    }

    private boolean isWithinWindow() {
        // Example: submitted at 10000 and checked at 14999 gives 4999 < 5000, so the call is still
        // within the window. At 15000 the difference is 5000 and the retry is stale.
        return currentTime() - lastScheduledAt < RETRY_WINDOW_MS;
    }

    private void dispatchRetry() {
        if (this.service.isReady()) {
            scheduleTask();
        } else {
            // When the service is not ready, this object registers itself and waits for
            // onTransactionStarted to submit the task.
            this.service.addListener(this);
        }
    }

    @Override
    public void onTransactionStarted() {
        scheduleTask();
        this.service.cancelPending();
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
    }

    public void retryIfStale() {
        if (!isWithinWindow()) {
            dispatchRetry();
        }
    }

}
