package com.assaabloy.mobilekeys.api.session;

import java.io.Closeable;

/**
 * A session of the SDK with the applet or a reader.
 */
public interface SessionBase extends Closeable {

    /**
     * Redeclared without IOException, so closing needs no try-catch.
     */
    @Override
    void close();

    boolean isSessionOpen();
}
