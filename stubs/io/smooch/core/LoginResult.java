// Stand-in for Smooch's LoginResult.
package io.smooch.core;

public enum LoginResult {
    SUCCESS, ERROR
}
