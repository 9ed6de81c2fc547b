package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/**
 * A session in which a reader's command APDUs are answered by the applet.
 */
public interface ReaderSession extends SessionBase {

    /**
     * Answers one reader command with the response APDU to send back.
     */
    ApduResult process(ApduCommand command);
}
