/*
 * Opens sessions on the applet by sending the selection APDU from SessionParameters over a
 * SecureElementConnection and requiring status 90 00. Each session is an inner PlainSession that
 * shares that connection, sends commands unchanged and keeps the latest SelectionResult, which
 * reSelect replaces. A session reports open until close is called and only while the connection is
 * open.
 */
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/**
 * Opens sessions on the applet behind a secure element connection. The only privacy keyset is
 * the disabled one, so a session sends its commands in plain.
 */
public class SeosConnection {

    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** Sends the selection; a status other than 90 00 throws SessionException. */
    public Session establishSession(SessionParameters parameters) throws SessionException {
        return new PlainSession(select(parameters));
    }

    private SelectionResult select(SessionParameters parameters) throws SessionException {
        ApduResult result;
        try {
            // An IOException on send becomes the checked SessionException, keeping its cause.
            result = connection.send(parameters.selection().toApdu());
        } catch (IOException e) {
            throw new SessionException("Selection could not be sent", e);
        }
        // Only exactly 90 00 passes, so a 61 XX more-data status is refused as well.
        if (!StatusWord.NO_ERROR.equals(result.status())) {
            throw new SessionException("Selection failed with status " + result.status());
        }
        return new SelectionResult(result);
    }

    private final class PlainSession implements Session {

        private SelectionResult selectionResult;
        private boolean open = true;

        PlainSession(SelectionResult selectionResult) {
            this.selectionResult = selectionResult;
        }

        @Override
        public void close() {
            // Only marks this session closed and does not close the shared connection.
            open = false;
        }

        /** The response data is parsed only when the command succeeded. */
        @Override
        public <T> CommandResult<T> execute(Command<T> command) {
            ApduResult result;
            try {
                result = connection.send(command.toApdu());
            } catch (IOException e) {
                // Unlike a failed selection, a failed command send throws the unchecked
                // SeosException.
                throw new SeosException("Command could not be sent", e);
            }
            // On any other status data stays null; the caller reads the status from CommandResult.
            T data = StatusWord.NO_ERROR.equals(result.status()) ? command.parseResponse(result) : null;
            return new CommandResult<>(result.status(), data);
        }

        @Override
        public boolean isOpen() {
            return open && connection.isConnectionOpen();
        }

        @Override
        public void reSelect(SessionParameters parameters) throws SessionException {
            // When the new selection throws, the assignment is skipped and the previous result
            // stays.
            selectionResult = select(parameters);
        }

        @Override
        public SelectionResult selectionResult() {
            return selectionResult;
        }
    }
}
