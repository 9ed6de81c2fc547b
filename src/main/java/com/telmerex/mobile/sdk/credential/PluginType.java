package com.telmerex.mobile.sdk.credential;

/**
 * The plugin a Neon file is meant for.
 */
public enum PluginType {
    /**
     * Stored and parsed by name; PL1 is the default when the JSON has no targetPlugin.
     */
    PL1
}
