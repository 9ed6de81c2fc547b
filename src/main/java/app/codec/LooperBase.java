package app.codec;

import android.os.Handler;

/** A BLE runner over the handler of a looper thread, which the subclass starts and ends. */
public abstract class LooperBase implements BleScanRunner {

    /**
     * Volatile because the looper thread sets the handler while other threads post through it.
     */
    protected volatile Handler handler;

    @Override
    public boolean post(Runnable task) {
        // Before the subclass sets the handler, these calls throw NullPointerException.
        return handler.post(task);
    }

    @Override
    public boolean postDelayed(Runnable task, long delayMillis) {
        return handler.postDelayed(task, delayMillis);
    }

    @Override
    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }
}
