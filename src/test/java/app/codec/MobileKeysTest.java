package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.server.EndpointServer;
import com.assaabloy.seos.access.domain.Oid;
import com.facebook.react.bridge.Promise;
import com.zalberix.android.app.MainApplication;
import com.zalberix.android.app.TheApp;
import com.zalberix.android.app.mobilekeys.MobileKeyModule;

import java.nio.charset.IllegalCharsetNameException;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MobileKeys: the SDK joined to the app's start (MainApplication.initMobileKeys), MobileKeyModule's
 * jobs as JavaScript calls them, and the endpoint transactions with the endpoint server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKeysTest {
    private final EndpointServer server = new EndpointServer();

    @Before
    public void startServer() {
        server.start();
        server.addInvitation("KNOWN");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * initMobileKeys, as the start would call it: MobileKeysApi.initialize stops at its first step,
     * MobileKeyStore's constructor, which begins with Class.forName of a hidden name. With no SDK,
     * MobileKeyModule's jobs find no mobile keys: JavaScript's calls send no MOBILE_KEY_EVENT,
     * isSetupComplete and deviceHasKeys answer false, and the endpoint server hears nothing.
     */
    @Test
    public void initializeStopsAtMobileKeyStoreSoTheModulesJobsFindNoSdk() {
        TheApp.host();
        assertEquals("MobileKeyStore.<init>", Stops.where(assertThrows(ClassNotFoundException.class, MainApplication.Companion::initMobileKeys)));
        assertFalse(MobileKeysApi.getInstance().isInitialized());
        assertNull(MobileKeysApi.getInstance().getMobileKeys());

        MobileKeyModule module = TheApp.module(MobileKeyModule.class);
        module.mobileKeySetup("KNOWN");
        module.mobileKeySetup("UNKNOWN");
        Promise setUp = new Promise();
        module.isSetupComplete(setUp);
        module.updateEndpoint();
        Promise hasKeys = new Promise();
        module.deviceHasKeys(hasKeys);
        module.deactivateMobileKey();
        module.unregisterMobileKey();
        TheApp.idleUntil(() -> true);

        assertEquals(false, setUp.value);
        assertEquals(false, hasKeys.value);
        assertTrue(TheApp.events("MOBILE_KEY_EVENT").isEmpty());
        assertTrue(server.getRequests().isEmpty());
    }

    /**
     * Past that stop, the SDK's client of the endpoint server stops too: EndpointHttpClient's
     * class begins with Charset.forName of a hidden name, so no ApiClient is made and no request
     * leaves.
     */
    @Test
    public void theEndpointClientStopsAtItsHiddenCharsetName() {
        ExceptionInInitializerError thrown = assertThrows(ExceptionInInitializerError.class, ApiClient::new);
        assertTrue(thrown.getCause() instanceof IllegalCharsetNameException);
        assertEquals("EndpointHttpClient.<clinit>", Stops.where(thrown.getCause()));
        assertTrue(server.getRequests().isEmpty());
    }

    /**
     * Past both stops (TestSdk, with the test's Http client): setup with a code the server was
     * given runs its commands on the applet, which then holds the endpoint's key, and the setup
     * is complete; a code it was not given is refused (404, an endpoint error).
     */
    @Test
    public void setupWithAKnownCodePersonalizesTheAppletAndAnUnknownCodeFails() throws Exception {
        TestSdk sdk = new TestSdk(RuntimeEnvironment.getApplication());
        sdk.store.generateAndStoreUuid();
        Outcome unknown = new Outcome();
        sdk.transact(server.getUrl(), "setup/UNKNOWN", unknown);
        assertEquals(InternalErrorCode.ENDPOINT_ERROR, ((ApiException) unknown.failure.getCause()).getErrorCode());
        assertFalse(sdk.keys.isEndpointSetupComplete());

        Outcome known = new Outcome();
        sdk.transact(server.getUrl(), "setup/KNOWN", known);
        assertTrue(known.completed);
        assertTrue(sdk.keys.isEndpointSetupComplete());
        List<MobileKey> keys = sdk.keys.listMobileKeys();
        assertEquals(1, keys.size());
        assertEquals(server.endpoint(sdk.store.getStoredAlias()).getKeys(), Collections.singleton(keys.get(0).getExternalId()));
    }

    /**
     * An update runs the commands the server left (a key issued, a key revoked); a deactivated key
     * is no longer listed; unregistering uninstalls the applet, and the server forgets the endpoint.
     */
    @Test
    public void updateIssuesAndRevokesKeysAndUnregisteringUninstalls() throws Exception {
        TestSdk sdk = new TestSdk(RuntimeEnvironment.getApplication());
        sdk.store.generateAndStoreUuid();
        String device = sdk.store.getStoredAlias();
        sdk.transact(server.getUrl(), "setup/KNOWN", new Outcome());
        Oid second = server.issueKey(device);
        sdk.transact(server.getUrl(), "update", new Outcome());
        assertEquals(2, sdk.keys.listMobileKeys().size());
        server.revokeKey(device, second);
        sdk.transact(server.getUrl(), "update", new Outcome());
        List<MobileKey> keys = sdk.keys.listMobileKeys();
        assertEquals(1, keys.size());
        assertEquals(1, server.endpoint(device).getKeys().size());

        sdk.keys.deactivateKey(keys.get(0));
        assertTrue(sdk.keys.listMobileKeys().isEmpty());

        Outcome unregistered = new Outcome();
        sdk.transact(server.getUrl(), "unregister", unregistered);
        assertTrue(unregistered.completed);
        assertFalse(sdk.keys.isEndpointSetupComplete());
        assertNull(server.endpoint(device));
    }

    /**
     * Clearing the SDK's preferences tells their listeners of a null key (Android 11 on): the
     * mobile keys manager, one of them, passes it over.
     */
    @Test
    public void clearingThePreferencesPassesOverTheirNullKey() {
        TestSdk sdk = new TestSdk(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sdk", 0);
        prefs.registerOnSharedPreferenceChangeListener(sdk.keys);
        prefs.edit().putString("seos", "1").commit();
        assertTrue(prefs.edit().clear().commit());
    }

    private static final class Outcome implements MobileKeysCallback {
        boolean completed;
        MobileKeysException failure;

        @Override
        public void handleMobileKeysTransactionCompleted() {
            completed = true;
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            failure = e;
        }
    }
}
