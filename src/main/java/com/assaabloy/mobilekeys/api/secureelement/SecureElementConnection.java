package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A channel to the secure element that holds the SEOS applet.
 */
public interface SecureElementConnection {

    boolean isConnectionOpen();

    void open();

    ApduResult select(byte[] applicationIdentifier) throws IOException;

    /** @param continueSession whether the selection keeps the applet's current session */
    ApduResult select(byte[] applicationIdentifier, boolean continueSession) throws IOException;

    /** Whether commands need a SELECT of the applet before them. */
    boolean requiresSelectAid();

    ApduResult send(ApduCommand command) throws IOException;

    void close();

    /**
     * With ASYNCHRONOUS, the acknowledgement in the parameters is sent when removal finishes.
     */
    UninstallResult uninstall(AsynchronousUninstallParameters parameters);

    String getName();

    boolean removeVault();

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);

    /**
     * After FAILED or ASYNCHRONOUS, the applet may still be present when uninstall returns.
     */
    enum UninstallResult {
        OK,
        FAILED,
        /** The applet is removed later, and the acknowledgement is sent then. */
        ASYNCHRONOUS
    }
}
