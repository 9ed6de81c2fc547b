package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/**
 * A command a session sends, and how its successful response is read.
 */
public interface Command<T> {

    ApduCommand toApdu();

    /**
     * Reads the response to the APDU from toApdu as a T.
     */
    T parseResponse(ApduResult result);
}
