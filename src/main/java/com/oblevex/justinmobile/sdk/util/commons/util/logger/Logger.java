package com.oblevex.justinmobile.sdk.util.commons.util.logger;

/**
 * Logging interface with trace, debug, info, warning and error levels. The warning and error
 * variants can also take a cause.
 */
public interface Logger {
    void warnWithCause(String str, Throwable th);

    void trace(String str);

    void debug(String str);

    void info(String str);

    void error(String str);

    void errorWithCause(String str, Throwable th);
}
