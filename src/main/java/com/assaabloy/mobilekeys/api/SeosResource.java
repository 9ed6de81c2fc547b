package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.Closeable;

/**
 * A reader reached by other means than NFC or BLE: it sends command APDUs and takes the
 * responses.
 */
public interface SeosResource extends Closeable {

    void open() throws SeosResourceException;

    /** The next command, or null once the reader has no more. */
    ApduCommand read() throws SeosResourceException;

    /**
     * Sends the response to the command read last.
     */
    void write(ApduResult result) throws SeosResourceException;

    @Override
    void close() throws SeosResourceException;
}
