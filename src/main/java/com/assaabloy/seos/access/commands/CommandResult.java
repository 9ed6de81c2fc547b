package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * The status a command ended with, and its response data when it succeeded.
 */
public final class CommandResult<T> {

    private final StatusWord status;
    private final T responseData;

    public CommandResult(StatusWord status, T responseData) {
        this.status = status;
        this.responseData = responseData;
    }

    public StatusWord status() {
        return status;
    }

    /**
     * Null response data, as after a failed command, counts as none.
     */
    public boolean hasResponseData() {
        return responseData != null;
    }

    public T responseData() {
        return responseData;
    }
}
