/*
 * Adapts a SeosFileSystemSession to the SecureElementConnection API. open authenticates the
 * channel with key material and the CredentialStore's loaded data, unless the channel is already
 * open, and keeps the returned PageBuffer. select and send pass through the channel only while the
 * connection is open. close ends the session, copies every page out of the buffer, passes the
 * pages to the store and notifies listeners only if the store reports a change. Uninstalling and
 * removing the vault clear the store and notify listeners.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SecureElementConnection} that transmits APDUs
 * through the injected {@link SeosFileSystemSession} channel.
 * <p>
 * Once an APDU is forwarded to the channel, the resulting
 * {@link ApduResult} is returned unchanged.
 */
public class SecureChannel implements SecureElementConnection {

    private static final Logger LOG = LoggerFactory.getLogger(SecureChannel.class);

    private final SeosFileSystemSession channel;
    private final CredentialStore vaultManager;
    /**
     * Set by open and cleared by close under this object's lock. ensureOpen checks it before each
     * select and send.
     */
    private boolean connectionOpen;
    /**
     * Assigned only when startSession authenticates a closed channel. close reads it back through
     * readRecords.
     */
    private PageBuffer records;
    /**
     * A HashSet keeps a listener registered twice as one entry, so that listener is notified once.
     */
    private final Set<SecureElementListener> listeners = new HashSet<>();
    /**
     * Holds the result of the latest select. send returns it again when asked to select the Seos
     * applet.
     */
    private ApduResult lastResult;

    public SecureChannel(SeosFileSystemSession channel, CredentialStore vaultManager) {
        this.channel = channel;
        this.vaultManager = vaultManager;
    }

    @Override
    public boolean isConnectionOpen() {
        return this.connectionOpen;
    }

    @Override
    public void open() {
        synchronized (this) {
            // A second open is rejected rather than authenticating again.
            if (isConnectionOpen()) {
                throw new IllegalStateException(StringCipher.decryptPair("", (char) (MaskSource.nextMask() ^ 0x948253DA), (char) (SeedTable.getSeed() ^ 0x1006ED2F)));
            }
            startSession();
            // The flag is set only after startSession returns, so an exception from startSession
            // leaves the connection closed.
            this.connectionOpen = true;
        }
    }

    @Override
    public ApduResult select(byte[] applicationIdentifier) throws IOException {
        ensureOpen();
        // Delegates with continueSession false, which maps to select mode 0x00.
        return select(applicationIdentifier, false);
    }

    @Override
    public ApduResult select(byte[] applicationIdentifier, boolean continueSession) throws IOException {
        ensureOpen();
        // The mode byte is 0x81 when continuing a session and 0x00 otherwise. The stored result
        // comes from transmit.
        this.channel.setSelectMode((byte)(continueSession ? 0x81 : 0x00));
        lastResult = this.channel.transmit();
        return lastResult;
    }

    @Override
    public boolean requiresSelectAid() {
        return false;
    }

    @Override
    public ApduResult send(ApduCommand command) throws IOException {
        ensureOpen();
        boolean wantsAppLock = command.isSelectAid();
        // A SELECT by AID is answered locally. The Seos applet AID gets lastResult, which is null
        // until a select has run, and any other AID gets FILE_NOT_FOUND without touching the
        // channel.
        if (wantsAppLock) {
            if (Arrays.equals(SeosConstants.getSeosAppletAid(), command.getData())) {
                // Selecting the Seos applet answers with the result of the last select.
                return lastResult;
            } else {
                return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
            }
        }

        // General case: all APDU commands are simply sent to the Seos file system
        ApduResult result = this.channel.sendCommand(command);
        LOG.isTraceEnabled();
        return result;
    }

    @Override
    public void close() {
        boolean changed;
        synchronized (this) {
            if (!isConnectionOpen()) {
                throw new IllegalStateException(StringCipher.decrypt("", (char) (KeyStream.nextLong() ^ 0x286F9380), (char) (SeedTable.getSeed() ^ 0x1006EDA2), (char) (SeedTable.getSeed() ^ 0x1006ED23)));
            }
            // The flag is cleared before the records are read and stored, so an exception there
            // still leaves this object closed.
            this.channel.closeSession();
            this.connectionOpen = false;
            byte[][] data = readRecords();
            changed = vaultManager.storeIfChanged(data);
        }
        // Runs outside the synchronized block, so listener callbacks do not hold this object's
        // lock.
        notifyIfChanged(changed);
    }

    @Override
    public UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
        try {
            this.channel.wipeAll();
            // Runs only if wipeAll returns normally. An IOException from wipeAll skips clearing
            // and notifying, and the method reports FAILED.
            prepareRemoval();
            return UninstallResult.OK;
        } catch (IOException e) {
            return UninstallResult.FAILED;
        }
    }

    @Override
    public String getName() {
        return StringCipher.decrypt("", (char) (SeedTable.getSeed() ^ 0x1006EDA5), (char) (KeyStream.nextLong() ^ 0x286F930B), (char) (NumberSource.nextInt() ^ 0x10713C40));
    }

    @Override
    public boolean removeVault() {
        prepareRemoval();
        // Always reports success once the store is cleared and listeners are notified.
        return true;
    }

    @Override
    public void registerListener(SecureElementListener secureElementListener) {
        this.listeners.add(secureElementListener);
    }

    @Override
    public void unregisterListener(SecureElementListener secureElementListener) {
        this.listeners.remove(secureElementListener);
    }

    private void prepareRemoval() {
        vaultManager.clear();
        notifyListeners();
    }

    private void startSession() {
        boolean channelOpen = this.channel.isOpen();
        if (!channelOpen) {
            // Authenticates with the static guard bytes together with the data the store loads.
            // records is captured only on this path.
            this.channel.authenticate(KeyMaterial.guardBytes, vaultManager.load());
            records = this.channel.openRecords();
        }
    }

    private void notifyListeners() {
        for (SecureElementListener listener : listeners) {
            listener.onSecureElementChange();
        }
    }

    private void ensureOpen() {
        if (!isConnectionOpen()) {
            // A closed session is reported with ApiException API_SESSION_CLOSED, unlike the
            // IllegalStateException that open and close throw.
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }

    private byte[][] readRecords() {
        byte[][] data = null;
        if (vaultManager != null) {
            // Page 0 is copied into a 512-byte array and each later page into a 32767-byte array,
            // the largest length a short can hold. For example, 3 pages give arrays of 512, 32767
            // and 32767 bytes. At least one page is needed because data[0] is always filled.
            short pages = records.getPageCount();
            data = new byte[pages][];
            data[0] = new byte[512];
            records.copyIntoPage((short) 0, (short) 0, data[0]);
            for (short i = 1; i < pages; i++) {
                data[i] = new byte[32767];
                records.copyIntoPage(i, (short) 0, data[i]);
            }
        }
        return data;
    }

    private void notifyIfChanged(boolean changed) {
        if (changed) {
            notifyListeners();
        }
    }

    /**
     * Reports the underlying channel's own state rather than the connectionOpen flag.
     */
    public boolean isChannelActive() {
        return this.channel.isOpen();
    }

}
