/*
 * Wraps a secure-element connection so it can open SEOS sessions, reader sessions and
 * offline-script runs, and can uninstall the applet or remove the vault. Every operation except
 * removeVault first calls beginOperation on the reader host. All operations except uninstallApplet
 * and removeVault then wait, up to the retry policy's total time, until waitForConnection finds
 * the connection closed and opens it. Session operations leave the connection open on success and
 * close it on failure, while offline scripts always close it when they finish. A SeosConnection
 * built once over the same connection establishes the sessions.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSecureElement {

    private static final Logger LOGGER = LoggerFactory.getLogger(SeosSecureElement.class);

    private static final int DEFAULT_RETRY_DELAY_MS = 2000;
    /**
     * Together the defaults give a wait of 20 * 2000 = 40000 ms, split into 2000 ms slices.
     */
    private static final int MAX_RETRIES = 20;

    private final SecureElementConnection connection;
    private final SeosConnection seosConnection;
    /**
     * Notified through beginOperation at the start of openSession, uninstallApplet,
     * executeOfflineScript and openReaderSession.
     */
    private ReaderActivityHost errorReporter;

    // DEFAULT parames
    private int retryCount = MAX_RETRIES;
    private int retryDelayMs = DEFAULT_RETRY_DELAY_MS;

    /**
     * Constructor.
     *
     * @param connection {@link SecureElementConnection}
     * @param reportError host notified before each operation
     */

    public SeosSecureElement(SecureElementConnection connection, ReaderActivityHost reportError) {
        this.connection = connection;
        this.seosConnection = new SeosConnection(connection);
        this.errorReporter = reportError;
    }

    public boolean removeVault() {
        return connection.removeVault();
    }

    /**
     * Works on the connection passed in, not on the field; every call here passes the field.
     * Holding the connection's monitor makes the open check and the open a single step with
     * respect to other code that synchronizes on the same object.
     */
    public void waitForConnection(SecureElementConnection connection, int timeoutMs, int sleepSliceTimeMs) {
        while (true) {
            synchronized (connection) {
                // Proceeds only when the connection is not open; while it is open, the loop keeps
                // sleeping and treats it as in use.
                if (!connection.isConnectionOpen()) {
                    connection.open();
                    return;
                }
            }
            // Wait a bit
            try {
                Thread.sleep(sleepSliceTimeMs);
            } catch (InterruptedException e) {
                // Continue, not a big issue
            }
            // The budget falls by one slice on each pass, whether or not the sleep was
            // interrupted. With 40000 ms and 2000 ms slices, the twentieth pass reaches 0 and
            // throws SDK_BUSY.
            timeoutMs -= sleepSliceTimeMs;
            // Timeout?
            if (timeoutMs <= 0) {
                throw new ApiException(
                        InternalErrorCode.SDK_BUSY,
                        StringDecryptor.decrypt("", (char) (SplitMix64Source.nextValue()^0x286f9376), (char) (XorShift128Source.getSeed()^0x1006ed00), (char) (SeededLongSource.nextInt()^0x10713c42)));
            }
        }
    }

    public Session openSession(SessionParameters sessionParameters) throws SessionException {
        errorReporter.beginOperation();
        // The total wait is retryCount * retryDelayMs, which is 40000 ms with the defaults.
        waitForConnection(connection, retryCount * retryDelayMs, retryDelayMs);
        try {
            // The SEOS applet has to be selected before establishSession can run.
            connection.select(SeosConstants.getSeosAppletAid(), false);
            // On success the connection stays open for the returned GuardedSession.
            return new GuardedSession(connection, seosConnection.establishSession(sessionParameters));
        } catch (IOException ex) {
            // Closing before rethrowing lets the next waitForConnection find the connection closed
            // and open it.
            connection.close();
            throw new SecureElementConnectionException(StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed()^0x9482531e), (char) (SplitMix64Source.nextValue()^0x286f93b4)), ex);
        } catch (SessionException ex) {
            connection.close();
            throw ex;
        }
    }

    public SecureElementConnection.UninstallResult uninstallApplet(AsynchronousUninstallParameters asynchronousUninstallParameters) {
        errorReporter.beginOperation();
        try {
            // There is no connection wait here, and any exception from uninstall becomes FAILED
            // instead of propagating.
            return connection.uninstall(asynchronousUninstallParameters);
        } catch (Exception ex) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    public OfflineScriptResult executeOfflineScript(OfflineScript offlineScript) {
        errorReporter.beginOperation();
        waitForConnection(connection, retryCount * retryDelayMs, retryDelayMs);
        List<ApduResult> responses;
        try {
            connection.select(getAppletAid(), false);
            SeosOfflineScriptExecutor executor = new SeosOfflineScriptExecutor(connection);
            responses = executor.execute(offlineScript.getCommands());
        } catch (IOException ex) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, ex,
                                   StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed()^0x9482531f), (char) (SplitMix64Source.nextValue()^0x286f9325), (char) (Xoroshiro128Source.getSeed()^0x94825349)));
        } finally {
            // Runs after success and after an IOException alike, so the connection is always
            // closed after a script.
            connection.close();
        }
        // Reached only when execute returned, so responses has been set.
        return new OfflineScriptResult(responses);
    }

    public byte[] getAppletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    public ReaderSession openReaderSession(byte[] sdkLevelMobileKeyIdentifierUid, boolean ignoreTimestamps) {
        errorReporter.beginOperation();
        waitForConnection(connection, retryCount * retryDelayMs, retryDelayMs);
        try {
            // The SeosReaderSession constructor may throw IOException; in that case the connection
            // is closed and a connection exception is thrown instead.
            return new SeosReaderSession(connection, sdkLevelMobileKeyIdentifierUid, ignoreTimestamps);
        } catch (IOException ex) {
            connection.close();
            throw new SecureElementConnectionException(StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt()^0x10713c9c), (char) (XorShift128Source.getSeed()^0x1006ed67), (char) (SeededLongSource.nextInt()^0x10713c45)), ex);
        }
    }

    /**
     * Affects only later calls. For example, setRetryPolicy(5, 100) gives a 500 ms budget that is
     * checked after each 100 ms sleep.
     */
    public void setRetryPolicy(int howManyRetries, int delayBetweenMs) {
        this.retryCount = howManyRetries;
        this.retryDelayMs = delayBetweenMs;
    }
}
