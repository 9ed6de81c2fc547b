package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;

import java.util.List;

/**
 * This device's endpoint and the mobile keys it holds.
 */
public interface MobileKeys {

    /** Registers the device with the endpoint server using an invitation code. */
    void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration);

    /** Runs the server's pending commands, which issue, update and revoke keys. */
    void endpointUpdate(MobileKeysCallback callback);

    /**
     * Reports through the callback, like setup and update, rather than by returning or throwing.
     */
    void unregisterEndpoint(MobileKeysCallback callback);

    void deactivateKey(MobileKey mobileKey) throws MobileKeysException;

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    boolean isEndpointSetupComplete() throws MobileKeysException;

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    /**
     * Listeners are told through onMobileKeysChanged with flags for what changed.
     */
    void addListener(MobileKeysListener listener);

    void removeListener(MobileKeysListener listener);

    /** A session in which a reader talks to the keys' applet. */
    ReaderSession openReaderSession() throws MobileKeysException;

    /** Sends the keys' readback data to the server in the background. */
    void scheduleReadback();
}
