package com.assaabloy.mobilekeys.api.network;

/**
 * Socket timeouts, in milliseconds, for readers opened over the network.
 */
public final class NetworkParameters {

    /**
     * Both timeouts are stored as given; zero or negative values are not checked here.
     */
    private final int connectionTimeout;
    private final int packetTimeout;

    public NetworkParameters(int connectionTimeout, int packetTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.packetTimeout = packetTimeout;
    }

    /**
     * Milliseconds to wait while the connection to the reader is made.
     */
    public int connectionTimeout() {
        return connectionTimeout;
    }

    /** How long a read waits for the reader's next command. */
    public int packetTimeout() {
        return packetTimeout;
    }
}
