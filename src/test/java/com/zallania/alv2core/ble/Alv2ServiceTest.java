/*
 * Tests how the lock-key service fails to start under Robolectric with a plain Application.
 * Alv2Launcher throws from its constructor before any service start is recorded. Building
 * Alv2Service throws while BaseBleService's static fields are set up.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lock-key service's start: the launcher's licence check refuses every serial, and the
 * service's class stops at its first blank UUID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Alv2ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLauncherRefusesTheSerialAndStartsNoService() {
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new Alv2Launcher(app, "ALV2-0001-4F2A-9C1E"));
        // The constructor throws before starting anything, so Robolectric has no started service
        // to report.
        assertEquals("Invalid SerialKey", refused.getMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theServiceStopsAtTheFirstBlankUuidOfBaseBleService() {
        // Loading the service class runs the static initialisers of its class hierarchy, so the
        // error arrives wrapped in ExceptionInInitializerError, and its cause is the UUID parse
        // failure.
        ExceptionInInitializerError stopped = assertThrows(ExceptionInInitializerError.class,
                () -> Robolectric.buildService(Alv2Service.class));
        IllegalArgumentException blank = (IllegalArgumentException) stopped.getCause();
        assertEquals("Invalid UUID string: ", blank.getMessage());
        // The first stack frame in BaseBleService must be its static initialiser, <clinit>. This
        // places the failure in that class's own static setup rather than in Alv2Service.
        StackTraceElement where = Arrays.stream(blank.getStackTrace())
                .filter(frame -> frame.getClassName().equals(BaseBleService.class.getName())).findFirst().get();
        assertEquals("<clinit>", where.getMethodName());
        assertEquals(50, where.getLineNumber());
    }
}
