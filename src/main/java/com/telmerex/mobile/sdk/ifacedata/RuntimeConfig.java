package com.telmerex.mobile.sdk.ifacedata;

/**
 * Timings of the BLE engine: how often a connected reader is asked for its next request, how long
 * a connection may take, and how many scan starts Android allows in its window.
 */
public class RuntimeConfig {

    /**
     * One shared set: 200 ms between polls, 10 s to connect, at most 5 scan starts per 30 s
     * window.
     */
    private static final RuntimeConfig DEFAULTS = new RuntimeConfig(200, 10000, 5, 30000);

    private final int pollIntervalMillis;
    private final int connectTimeoutMillis;
    private final int scanStartsPerWindow;
    private final int scanWindowMillis;

    private RuntimeConfig(int pollIntervalMillis, int connectTimeoutMillis, int scanStartsPerWindow, int scanWindowMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.scanStartsPerWindow = scanStartsPerWindow;
        this.scanWindowMillis = scanWindowMillis;
    }

    /**
     * Always the same instance, and its fields are final, so the values never change.
     */
    public static RuntimeConfig get() {
        return DEFAULTS;
    }

    public int getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    /**
     * With 5 starts per 30 s window, evenly spaced starts come at most once every 6 s.
     */
    public int getScanStartsPerWindow() {
        return scanStartsPerWindow;
    }

    public int getScanWindowMillis() {
        return scanWindowMillis;
    }
}
