/*
 * Declares trace, debug, info and error logging, plus warning and error forms that take a cause.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger;

public interface Logger {
    void warnWithCause(String message, Throwable cause);

    void trace(String message);

    void debug(String message);

    void info(String message);

    void error(String message);

    void errorWithCause(String message, Throwable cause);
}
