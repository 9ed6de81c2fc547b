package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The secure element as the SDK reaches it: SecureElementFactory's connection (SecureChannel over
 * the SEOS applet stand-in, its vault kept by PreferenceCredentialStore), SeosSecureElement's
 * sessions and scripts, OtpReader.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureElementTest {
    private static final Oid KEY = new Oid(new byte[] {0x2B, 6, 1, 4, 1, (byte) 0x81, 0x1E, 1});

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Event> events = new ArrayList<>();

    /**
     * The connection the SDK builds keeps its vault in the preferences named by a hidden string
     * (empty here); opening it loads the vault, and PreferenceCredentialStore.load's first line is
     * Class.forName of a hidden name, where it stops. A session opened for the SDK's host,
     * ReflectiveActivity, stops in its beginOperation the same way.
     */
    @Test
    public void openingTheSdksConnectionAndASessionStopsAtHiddenClassNames() {
        SecureElementConnection connection = new SecureElementFactory(context).openConnection(events::add);
        assertEquals("", connection.getName());
        Throwable thrown = assertThrows(ClassNotFoundException.class, connection::open);
        assertEquals("PreferenceCredentialStore.load", Stops.where(thrown));
        assertFalse(connection.isConnectionOpen());

        SeosSecureElement secureElement = new SeosSecureElement(connection, new ReflectiveActivity(context));
        thrown = assertThrows(ClassNotFoundException.class, () -> secureElement.openSession(adfSelection(KEY)));
        assertEquals("ReflectiveActivity.beginOperation", Stops.where(thrown));
    }

    /** Uninstalling the applet and removing the vault clear the vault's preferences and tell the listeners. */
    @Test
    public void uninstallAndRemoveVaultEmptyTheSdksVault() {
        SecureElementConnection connection = new SecureElementFactory(context).openConnection(events::add);
        SharedPreferences vault = context.getSharedPreferences("", Context.MODE_PRIVATE);
        int[] changes = {0};
        connection.registerListener(() -> changes[0]++);

        vault.edit().putString("", "records").commit();
        assertEquals(SecureElementConnection.UninstallResult.OK, connection.uninstall(new AsynchronousUninstallParameters("1", "{}")));
        assertTrue(vault.getAll().isEmpty());
        vault.edit().putString("", "records").commit();
        assertTrue(connection.removeVault());
        assertTrue(vault.getAll().isEmpty());
        assertEquals(2, changes[0]);
    }

    /**
     * Past those stops (the vault kept in memory by SequenceControl, a host that lets operations
     * begin): a script writes a key's record, the applet's pages go to the vault when the
     * connection closes, and a session on a fresh applet reads the record back from them.
     * Uninstalling empties the vault.
     */
    @Test
    public void aRecordWrittenInOneSessionIsReadFromTheVaultInAnother() throws Exception {
        SequenceControl vault = new SequenceControl();
        OfflineScriptResult result = secureElement(connection(vault)).executeOfflineScript(new OfflineScript(Arrays.asList(
                SeosApduFactory.initializeFileSystemCommand(new byte[0]),
                SeosApduFactory.adminSelectAdfCommand(new byte[][] {KEY.seosData()}),
                putData(0xDF40, new byte[] {0, 0, 0, 7}))));
        assertEquals(Arrays.asList("9000", "06082B06010401811E019000", "9000"), result.getResponseApdus());
        assertTrue(vault.load().hasKeys());

        SecureChannel connection = connection(vault);
        assertEquals(7, new OtpReader(secureElement(connection), key(KEY)).readOtpCounter());

        assertEquals(SecureElementConnection.UninstallResult.OK, connection.uninstall(new AsynchronousUninstallParameters("1", "{}")));
        assertFalse(vault.load().hasKeys());
        assertThrows(SessionException.class, () -> new OtpReader(secureElement(connection(vault)), key(KEY)).readOtpCounter());
    }

    /**
     * A command that ends with another status word than 90 00 takes the error path: an object the
     * applet does not hold fails ResultChecker (6A 88) and the session closes the connection; a key
     * the applet has no ADF for fails its selection (6A 82) before a session exists, and the
     * connection closes as well, so the next operation reaches the applet. Selecting another
     * application than the SEOS applet on the connection answers 6A 82.
     */
    @Test
    public void wrongStatusWordsTakeTheErrorPath() throws Exception {
        SecureChannel connection = connection(new SequenceControl());
        SeosSecureElement secureElement = secureElement(connection);
        secureElement.setRetryPolicy(5, 20);
        secureElement.executeOfflineScript(new OfflineScript(Arrays.asList(
                SeosApduFactory.initializeFileSystemCommand(new byte[0]),
                SeosApduFactory.adminSelectAdfCommand(new byte[][] {KEY.seosData()}))));

        SecureElementException noValue = assertThrows(SecureElementException.class, () -> new OtpReader(secureElement, key(KEY)).readOtpValue());
        assertTrue(noValue.getMessage().endsWith("6A88"));
        assertFalse(connection.isConnectionOpen());

        Oid other = new Oid(new byte[] {0x2B, 6, 1, 4, 1, (byte) 0x81, 0x1E, 2});
        SessionException missing = assertThrows(SessionException.class, () -> new OtpReader(secureElement, key(other)).readOtpCounter());
        assertTrue(missing.getMessage().endsWith("6A82"));
        assertFalse(connection.isConnectionOpen());
        SecureElementException again = assertThrows(SecureElementException.class, () -> new OtpReader(secureElement, key(KEY)).readOtpValue());
        assertTrue(again.getMessage().endsWith("6A88"));

        connection.open();
        assertEquals(StatusWord.FILE_NOT_FOUND, connection.send(SeosApduFactory.selectAidCommand(new byte[] {(byte) 0xA0, 0, 0, 3})).status());
        connection.select(SeosConstants.getSeosAppletAid());
        assertEquals(StatusWord.NO_ERROR, connection.send(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())).status());
    }

    /** A retry policy of no retries: an operation while the connection is held finds the SDK busy after one wait. */
    @Test
    public void noRetriesFindTheSdkBusyAfterOneWait() throws Exception {
        SecureChannel connection = connection(new SequenceControl());
        SeosSecureElement secureElement = secureElement(connection);
        secureElement.setRetryPolicy(0, 20);
        connection.open();
        ApiException[] busy = {null};
        Thread reading = new Thread(() -> busy[0] = assertThrows(ApiException.class, () -> new OtpReader(secureElement, key(KEY)).readOtpCounter()));
        reading.setDaemon(true);
        reading.start();
        reading.join(10000);
        assertFalse(reading.isAlive());
        assertEquals(InternalErrorCode.SDK_BUSY, busy[0].getErrorCode());
    }

    /** A SELECT of the applet that cannot be sent closes the connection that the operation opened. */
    @Test
    public void aSelectThatCannotBeSentClosesTheConnection() {
        SecureChannel connection = new SecureChannel(new SeosFileSystemSession(new KeyCache(context, context.getSharedPreferences("keys", 0))), new SequenceControl()) {
            @Override
            public ApduResult select(byte[] applicationIdentifier, boolean continueSession) throws IOException {
                throw new IOException("The secure element is gone");
            }
        };
        SeosSecureElement secureElement = secureElement(connection);
        assertThrows(SecureElementConnectionException.class, () -> secureElement.openReaderSession(secureElement.getAppletAid(), false));
        assertFalse(connection.isConnectionOpen());
        assertThrows(SecureElementConnectionException.class, () -> secureElement.openSession(adfSelection(KEY)));
        assertFalse(connection.isConnectionOpen());
    }

    private SecureChannel connection(SequenceControl vault) {
        return new SecureChannel(new SeosFileSystemSession(new KeyCache(context, context.getSharedPreferences("keys", 0))), vault);
    }

    private SeosSecureElement secureElement(SecureElementConnection connection) {
        return new SeosSecureElement(connection, new ReaderActivityHost() {
            @Override
            public void beginOperation() {
            }

            @Override
            public Context getApplicationContext() {
                return context;
            }
        });
    }

    private static SessionParameters adfSelection(Oid adf) {
        return new SessionParameters.Builder().setSelection(Select.extendedSelectAdf(adf)).build();
    }

    private static ApduCommand putData(int tag, byte[] value) {
        return new ApduCommand(0x00, 0xDA, 0x00, 0x00, new SeosObject(new SeosTag(tag), value).toBytes(), null);
    }

    private static MobileKey key(Oid adf) {
        return new MobileKey(new MobileKey.Identifier(adf, "1"), "key-1", null);
    }
}
