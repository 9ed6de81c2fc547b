package com.telmerex.mobile.sdk.channel;

import com.telmerex.mobile.sdk.protocol.AccessMode;
import com.telmerex.mobile.sdk.protocol.ApduCommand2;
import com.telmerex.mobile.sdk.protocol.ChannelSlot;

/**
 * Secure channel used for authenticated and encrypted exchanges.
 */
public interface SecureChannel {
    /**
     * Opens the channel on the given slot with the given access mode.
     */
    void open(ChannelSlot slot, AccessMode mode) throws ChannelException;

    boolean isAuthenticated();

    boolean isOpen();

    byte[] getChallenge() throws ChannelException;

    byte[] getSessionKey() throws ChannelException;

    /**
     * The index selects the session slot that computeMac, transmit, queue, readData and writeData
     * use.
     */
    void configureSession(int index, byte[] key, byte[] iv, byte[] data) throws ChannelException;

    byte[] computeMac(int index, byte[] data) throws ChannelException;

    byte[] encrypt(byte[] data) throws ChannelException;

    void transmit(int index, ApduCommand2 command) throws ChannelException;

    /**
     * Queues the command on the given slot instead of sending it at once with transmit.
     */
    void queue(int index, ApduCommand2 command) throws ChannelException;

    byte[] readData(int index, byte[] key, byte[] data) throws ChannelException;

    void writeData(int index, byte[] key, byte[] data) throws ChannelException;
}
