/*
 * Declares a handle whose only member returns its transport Connection.
 */
package com.telmerex.mobile.sdk.dispatch;

import com.telmerex.mobile.sdk.transport.Connection;

public interface ServiceHandle {

    Connection getTransport();
}
