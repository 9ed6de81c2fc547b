package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * The answer to a SEOS command: its status and the applet's response APDUs, hex-encoded.
 */
public class SeosAcknowledgement {

    private CommandStatus commandStatus;
    private List<String> responseApdus;

    /**
     * Returns this, so the status and the APDUs can be set in one chain.
     */
    public SeosAcknowledgement withCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
        return this;
    }

    /**
     * The list is stored, not copied, so the caller's later changes show in it.
     */
    public SeosAcknowledgement withResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
        return this;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }
}
