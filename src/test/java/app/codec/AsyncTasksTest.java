/*
 * Checks executeAsync with an executor that runs the work inline. A thrown exception reaches only
 * the error callback, and a returned value, null included, reaches only the value callback, once
 * the main looper is idled.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncTasksTest {

    @Test
    public void aTaskHandsItsResultOrItsFailureToTheMainThread() {
        List<Object> errors = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        IllegalStateException failure = new IllegalStateException("no key");
        // Runnable::run runs the work on the calling thread, so only the hand-off to the main
        // thread is left to run.
        AsyncTaskKtKt.executeAsync(Runnable::run, () -> {
            throw failure;
        }, e -> {
            errors.add(e);
            return Unit.INSTANCE;
        }, v -> {
            values.add(v);
            return Unit.INSTANCE;
        });
        AsyncTaskKtKt.executeAsync(Runnable::run, () -> "done", e -> {
            errors.add(e);
            return Unit.INSTANCE;
        }, v -> {
            values.add(v);
            return Unit.INSTANCE;
        });
        AsyncTaskKtKt.executeAsync(Runnable::run, () -> null, e -> {
            errors.add(e);
            return Unit.INSTANCE;
        }, v -> {
            values.add(v);
            return Unit.INSTANCE;
        });
        // The callbacks run only once the main looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(failure), errors);
        // A null result counts as a value and not as a failure; the values arrive in the order of
        // the calls.
        assertEquals(Arrays.asList("done", null), values);
    }
}
