/*
 * Adapts a SecureElementConnection to the ReaderSession interface. The constructor selects an
 * applet by its AID on the connection, and process forwards each APDU command to it. The session
 * counts as open only while its own flag is set and the connection is still open. close releases
 * the connection at most once.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosReaderSession implements ReaderSession {
    private static final Logger log = LoggerFactory.getLogger(SeosReaderSession.class);

    private final SecureElementConnection connection;

    private boolean open;

    public SeosReaderSession(SecureElementConnection connection, byte[] appletAid, boolean openChannel) throws IOException {
        this.connection = connection;
        // If select throws IOException, construction fails and the session is never marked open.
        connection.select(appletAid, openChannel);

        open = true;
    }

    private void checkOpen() {
        if (!isSessionOpen()) {
            throw new IllegalStateException(StringDecryptor.decryptAlt("", (char) (KeyConstantsB.keyConstant() ^ 0x286f9357), (char) (SeededLongSource.nextInt() ^ 0x10713c40)));
        }
    }

    @Override
    public void close() {
        // The flag makes close idempotent, and a connection already closed elsewhere is not closed
        // a second time.
        if (open) {
            if (connection.isConnectionOpen()) {
                connection.close();
            }
            open = false;
        }
    }

    @Override
    public boolean isSessionOpen() {
        return open && connection.isConnectionOpen();
    }

    @Override
    public ApduResult process(ApduCommand command) {
        // Throws IllegalStateException once the session or its connection is closed, instead of
        // sending on a dead connection.
        checkOpen();
        try {
            return connection.send(command);
        } catch (Exception e) {
            // Any failure while sending becomes a result carrying the UNKNOWN status word, so
            // callers check the status instead of catching exceptions.
            return new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
    }
}
