package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Readers opened over the network (the API's NetworkReaderController), played by a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class NetworkReaderTest {
    /**
     * The applet's SELECT as bytes; the loopback reader writes it, so the exchange starts with a
     * command arriving.
     */
    private static final byte[] SELECT = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes();
    private static final NetworkParameters PARAMETERS = new NetworkParameters(1000, 1000);

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();

    /**
     * ReaderNetworkController takes the SDK's mobile keys for transferResource; without the SDK built
     * (MobileKeysApi.initialize stops at MobileKeyStore's constructor) it stops there, before the
     * socket opens.
     */
    @Test
    public void withoutTheSdkOpeningAReaderStopsAtItsMobileKeys() {
        // Built on the shared bus with no TestSdk, so the mobile keys it asks for are absent.
        ReaderNetworkController controller = new ReaderNetworkController(PARAMETERS, EventBus.getInstance(context));
        assertEquals("ReaderNetworkController.openNetworkReaderSynchronous", Stops.where(assertThrows(NullPointerException.class,
                () -> controller.openNetworkReaderSynchronous(Uri.parse("tcp://127.0.0.1:1")))));
    }

    /**
     * With the SDK built past its stops (TestSdk): the reader's socket is connected and it sends a
     * command, which SocketResource.read takes through a method found by Class.forName of a hidden
     * name, where the exchange stops. A refused connection takes the error path: the reader's
     * connection reports the failure on the bus (opened, info, closed), then closing the resource
     * stops the same way.
     */
    @Test
    public void aLoopbackReaderConnectsAndARefusedOneTakesTheErrorPath() throws Exception {
        TestSdk sdk = new TestSdk(context).personalized();
        EventBus bus = EventBus.getInstance(context);
        EventReceiver receiver = events::add;
        bus.register(receiver, NetworkConnectionEvent.class);
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the one
        // connection.
        try (ServerSocket reader = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts on another thread, since transfer blocks the test thread while it connects
            // and reads.
            CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
                try {
                    Socket socket = reader.accept();
                    OutputStream out = socket.getOutputStream();
                    out.write(SELECT);
                    out.flush();
                    return socket;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // A stop inside SocketResource.read shows that the socket connected and the read had
            // begun.
            Throwable stopped = assertThrows(ClassNotFoundException.class, () -> transfer(sdk, bus, reader.getLocalPort()));
            assertEquals("SocketResource.read", Stops.where(stopped));
            // Waits at most five seconds for the accept, then closes the reader's side of the
            // socket.
            accepted.get(5, TimeUnit.SECONDS).close();
        }
        // Bus events go through the main looper; idling it delivers them before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());

        int closedPort;
        // The port is bound and released right away, so nothing listens there and the connect is
        // refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        // Cleared so that only the refused attempt's three events are counted.
        events.clear();
        Throwable stopped = assertThrows(ClassNotFoundException.class, () -> transfer(sdk, bus, closedPort));
        assertEquals("SocketResource.close", Stops.where(stopped));
        shadowOf(Looper.getMainLooper()).idle();
        bus.unregister(receiver, NetworkConnectionEvent.class);
        assertEquals(3, events.size());
    }

    private static boolean transfer(TestSdk sdk, EventBus bus, int port) {
        Uri uri = Uri.parse("tcp://127.0.0.1:" + port);
        return SeosTransferKt.transferResource(sdk.keys, new ReaderConnection("reader", bus), new SocketResource(PARAMETERS, uri, 1024), SeosResource.DEFAULT);
    }
}
