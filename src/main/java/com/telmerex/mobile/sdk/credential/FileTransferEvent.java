package com.telmerex.mobile.sdk.credential;

import com.telmerex.mobile.sdk.data.CommandResponse;

/**
 * A sub file of a Neon file that a reader read or wrote: its file id with its project id.
 */
public class FileTransferEvent {

    private final CommandResponse fileIdentity;

    public FileTransferEvent(CommandResponse fileIdentity) {
        this.fileIdentity = fileIdentity;
    }

    public CommandResponse getFileIdentity() {
        return fileIdentity;
    }
}
