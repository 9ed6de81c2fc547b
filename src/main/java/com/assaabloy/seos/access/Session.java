package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * A session with one selected ADF of the applet.
 */
public interface Session {

    void close();

    <T> CommandResult<T> execute(Command<T> command);

    boolean isOpen();

    /** Selects again, with other parameters, within the same session. */
    void reSelect(SessionParameters parameters) throws SessionException;

    /**
     * The result of the latest selection, replaced by each successful reSelect.
     */
    SelectionResult selectionResult();
}
