package examples;

import android.app.Application;

import com.telmerex.mobile.sdk.api.TelmerexSdk;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.impl.TelmerexSdkImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The telmerex SDK (README): gets the SDK from a Robolectric context, adds a registration listener,
 * starts it and lists its Neon files by state; then asks it to synchronise, which the listener
 * hears about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelmerexSdkExample {
    @Test
    public void run() throws Exception {
        TelmerexSdk sdk = TelmerexSdkImpl.getInstance(RuntimeEnvironment.getApplication());
        System.out.println("SDK: " + sdk.getClass().getName() + ", started: " + sdk.isStarted());

        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        sdk.addRegistrationListener(new ConnectionListener() {
            public void backendSynchronizeDoneEvent(ApiError status) { events.add("synchronisation done: " + status); }
            public void backendSynchronizeStartEvent() { events.add("synchronisation started"); }
            public void backendRegistrationInitializedEvent(ApiError status) { events.add("registration started: " + status); }
            public void backendRegistrationFinishedEvent(ApiError status) { events.add("registration finished: " + status); }
        });
        System.out.println("Registration listener added");

        sdk.updateDeviceInfo(1001, "http://127.0.0.1:8080/", "api-key", "plugin-key");
        System.out.println("Started: " + sdk.isStarted() + ", registered: " + sdk.isRegistered());
        for (FileState state : FileState.values()) {
            System.out.println("Neon files " + state + ": " + sdk.getFilesByState(state));
        }

        sdk.stop();
        System.out.println("Listener told: " + events.poll(5, TimeUnit.SECONDS));
    }
}
