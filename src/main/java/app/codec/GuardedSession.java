/*
 * Wraps a Seos access Session together with the secure element connection it runs on, and adds a
 * local open flag on top of the session's own state. Command execution, reselection and reading
 * the selection result all check that both are open first. If not, they throw an ApiException with
 * API_SESSION_CLOSED. close shuts the session and then the connection, and the flag makes that
 * happen at most once.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.SessionBase;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardedSession implements Session, SessionBase {

    private static final Logger LOG = LoggerFactory.getLogger(GuardedSession.class);

    private final SecureElementConnection connection;

    private final Session session;

    private boolean open;

    public GuardedSession(SecureElementConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
        open = true;
    }

    /**
     * Shared precondition check that goes through isSessionOpen, so a wrapped session that closed
     * by itself is rejected the same way as a closed wrapper.
     */
    private void ensureOpen() {
        if (!isSessionOpen()) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }

    @Override
    public void close() {
        if (isSessionOpen()) {
            // The flag is cleared before the inner closes run, so any later close call becomes a
            // no-op.
            this.open = false;
            session.close();
            connection.close();
        }
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        ensureOpen();
        return session.execute(command);
    }

    @Override
    public boolean isOpen() {
        return isSessionOpen();
    }

    @Override
    public boolean isSessionOpen() {
        return open && session.isOpen();
    }

    @Override
    public void reSelect(SessionParameters parameters) throws SessionException {
        ensureOpen();
        session.reSelect(parameters);
    }

    @Override
    public SelectionResult selectionResult() {
        ensureOpen();
        return session.selectionResult();
    }

}
