/*
 * Runs an Android `Looper` on its own named thread and exposes it as a `BleScanRunner` through the
 * inherited `handler`. `create` builds the instance, starts the thread and loops until the thread
 * has prepared its looper and set `handler`, signalling through the semaphore. `quit` posts a task
 * to that handler, so the looper stops on its own thread.
 */
package app.codec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session2 extends LooperBase {

    private static final Logger logger = LoggerFactory.getLogger(Session2.class);
    private final Thread thread = new LooperThread();
    /**
     * Starts with zero permits; the looper thread releases one after assigning `handler`.
     */
    private final Semaphore semaphore;

    public static Logger getLogger() {
        return logger;
    }

    public static Semaphore getSemaphore(Session2 instance) {
        return instance.semaphore;
    }

    // Starts the looper thread and waits until it has created its handler.
    private BleScanRunner startAndWait() {
        thread.start();
        // The loop ends only when the looper thread has assigned `handler`; `tryAcquire` itself
        // does not block.
        while (handler == null) {
            semaphore.tryAcquire();
        }
        return this;
    }

    public final static BleScanRunner create(String s) {
        return new Session2(s).startAndWait();
    }

    @Override
    public void quit() {
        // Quitting is queued behind messages already posted, so those run before the looper stops.
        handler.post(new QuitTask());
    }

    public boolean isRunning() {
        return thread.isAlive();
    }

    public Session2(String name) {
        thread.setName(name);
        semaphore = new Semaphore(0);
    }

    private class QuitTask implements Runnable {
        private QuitTask() {
        }

        @Override
        public void run() {
            try {
                Session2.getLogger();
                handler.getLooper().quit();
            } catch (Exception e) {
            }
        }
    }

    private class LooperThread extends Thread {
        @Override
        public void run() {
            // `Looper.prepare` must come before `new Handler()`, which binds to this thread's
            // looper; the release must follow the assignment so the waiting caller sees a non-null
            // handler.
            Looper.prepare();
            handler = new Handler();
            Session2.getSemaphore(Session2.this).release();
            Looper.loop();
        }
    }
}
