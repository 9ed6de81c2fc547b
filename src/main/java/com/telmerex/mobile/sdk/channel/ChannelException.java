package com.telmerex.mobile.sdk.channel;

/**
 * A protection (secure channel) could not set up or use its keys.
 */
public class ChannelException extends Exception {
    public ChannelException(String message) {
        super(message);
    }

    public ChannelException(Throwable cause) {
        super(cause);
    }
}
