// Stand-in for Smooch's InitializationStatus.
package io.smooch.core;

public enum InitializationStatus {
    SUCCESS
}
