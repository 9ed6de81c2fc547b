package app.codec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * The SDK as MobileKeysApi.initialize builds it, past the hidden strings that stop it: the vault
 * is kept in memory (PreferenceCredentialStore's load stops), the device store is this
 * class's in-memory Store (MobileKeyStore's constructor stops) and the host of secure-element
 * operations lets them begin (ReflectiveActivity's stops); the applet is the stand-in. The endpoint
 * client is not built (EndpointHttpClient's class stops at its charset): transactions take the
 * test's Http client.
 */
final class TestSdk {
    /**
     * The OID whose ADF holds the test key. personalized() selects it by its seosData bytes.
     */
    static final Oid KEY = new Oid(new byte[] {0x2B, 6, 1, 4, 1, (byte) 0x81, 0x1E, 1});

    final List<Event> events = new ArrayList<>();
    final Store store = new Store();
    final SecureChannel connection;
    final SeosSecureElement secureElement;
    final MobileKeyManager keys;

    TestSdk(Context context) {
        // Both the file-system session and the manager go through this one channel.
        connection = new SecureChannel(new SeosFileSystemSession(new KeyCache(context, context.getSharedPreferences("keys", 0))), new Vault());
        ReaderActivityHost host = new ReaderActivityHost() {
            @Override
            public void beginOperation() {
            }

            @Override
            public Context getApplicationContext() {
                return context;
            }
        };
        secureElement = new SeosSecureElement(connection, host);
        // Tasks posted here run on Robolectric's main looper, not on the calling thread.
        Executor mainThread = new Handler(Looper.getMainLooper())::post;
        keys = new MobileKeyManager(secureElement, new TaskQueue(mainThread), new ApiConfiguration.Builder().build(), new SharedPrefsQueue(context),
                events::add, store, new SdkInfo(context), store, new KeyStore(secureElement), new EndpointInfoLoader(secureElement, store),
                mainThread, new Http(), host);
        // This registration comes after keys is built, so the manager hears the channel's events.
        connection.registerListener(keys);
    }

    /** Personalizes the applet with one key (an OTP counter of 7) for the device, as the server's setup would. */
    TestSdk personalized() {
        // The alias must be set here, because transact() sends store.getStoredAlias() and that
        // stays null until this runs.
        store.generateAndStoreUuid();
        secureElement.executeOfflineScript(new OfflineScript(Arrays.asList(
                SeosApduFactory.initializeFileSystemCommand(new byte[0]),
                SeosApduFactory.adminSelectAdfCommand(new byte[][] {KEY.seosData()}),
                new ApduCommand(0x00, 0xDA, 0x00, 0x00, new SeosObject(new SeosTag(0xDF40), new byte[] {0, 0, 0, 7}).toBytes(), null))));
        return this;
    }

    /** Runs one endpoint transaction (GET url/session/device, then the commands) with the test's Http client. */
    void transact(String url, String session, MobileKeysCallback callback) {
        // notifyListener runs only after execute() has finished the whole GET and its commands.
        new SimpleTransaction(SeosUtil.combine(url, session), store.getStoredAlias(), store, new Http(), secureElement, callback, events::add)
                .execute().notifyListener();
    }

    /** The vault's pages, kept in memory; a store is a change when the pages differ. */
    static final class Vault implements CredentialStore {
        /**
         * Starts with no pages. clear() returns it to this state.
         */
        private byte[][] pages = new byte[0][];

        @Override
        public ByteStore load() {
            return new ByteStore(pages, new byte[0]);
        }

        @Override
        public boolean storeIfChanged(byte[][] chunks) {
            // deepEquals compares page contents rather than array identity. The pages are replaced
            // even when nothing changed.
            boolean changed = !Arrays.deepEquals(pages, chunks);
            pages = chunks;
            return changed;
        }

        @Override
        public void clear() {
            pages = new byte[0][];
        }
    }

    /** The device store's values, kept in memory. */
    static final class Store implements DeviceInfo2, TimeSource {
        private final Map<String, Long> longs = new HashMap<>();
        private String alias;

        @Override
        public long getStoredLong(String baseKey) {
            // An unset key reads as -1, not 0.
            return longs.getOrDefault(baseKey, -1L);
        }

        @Override
        public void setStoredLong(String baseKey, long value) {
            longs.put(baseKey, value);
        }

        @Override
        public String getStoredAlias() {
            return alias;
        }

        @Override
        public String generateAndStoreUuid() {
            return alias = UUID.randomUUID().toString();
        }

        @Override
        public long getCurrentTime() {
            return System.currentTimeMillis();
        }
    }

    /** The test's Http client, in place of EndpointHttpClient: HttpURLConnection. */
    static final class Http implements HttpTransport {
        @Override
        public ChannelResponse sendRequest(String url, String body, RequestMethod method, String authorization) throws ChannelException {
            return executeRequest(url, "application/json", body, method, authorization);
        }

        @Override
        public Function0<ChannelResponse> deferBodilessRequest(String url, RequestMethod method, String authorization) {
            // Nothing is sent until the returned function is invoked.
            return () -> sendBodilessRequest(url, method, authorization);
        }

        @Override
        public ChannelResponse sendBodilessRequest(String url, RequestMethod method, String authorization) {
            return executeRequest(url, "application/json", null, method, authorization);
        }

        @Override
        public ChannelResponse executeRequest(String url, String contentType, String body, RequestMethod method, String authorization) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method.name());
                connection.setRequestProperty("Content-Type", contentType);
                // Output is enabled only when there is a body, so a bodiless request writes
                // nothing.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // Statuses of 400 and above are read from the error stream. That stream can be
                // null, and then the text is "".
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new ChannelResponse(status, text);
            } catch (IOException e) {
                // IOException surfaces as IllegalStateException, not as the declared
                // ChannelException.
                throw new IllegalStateException(e);
            }
        }
    }
}
