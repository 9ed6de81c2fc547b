package com.assaabloy.mobilekeys.api.secureelement;

/**
 * What an uninstall that finishes later reports back with: the server's command id and the
 * acknowledgement to send.
 */
public final class AsynchronousUninstallParameters {

    private final String commandId;
    private final String acknowledgement;

    /**
     * Both values are kept as given; null is not rejected.
     */
    public AsynchronousUninstallParameters(String commandId, String acknowledgement) {
        this.commandId = commandId;
        this.acknowledgement = acknowledgement;
    }
}
