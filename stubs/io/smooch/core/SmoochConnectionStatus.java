// Stand-in for Smooch's SmoochConnectionStatus.
package io.smooch.core;

public enum SmoochConnectionStatus {
    CONNECTED, DISCONNECTED
}
