package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * A command of the endpoint server: APDUs for the SEOS applet, or a request to poll again later.
 */
public class SeosCommand {

    private SeosCommandType seosCommandType;
    private String commandId;
    private long pollIntervalMillis;
    private List<String> snmpApdus;

    public SeosCommandType getSeosCommandType() {
        return seosCommandType;
    }

    public String getCommandId() {
        return commandId;
    }

    /**
     * Zero unless a value was set, as a long field defaults to zero.
     */
    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    /** The command APDUs, hex-encoded. */
    public List<String> getSnmpApdus() {
        return snmpApdus;
    }
}
