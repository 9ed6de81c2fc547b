/*
 * Declares how an event is dispatched and how a request opens a service handle.
 */
package com.telmerex.mobile.sdk.dispatch;

import com.telmerex.mobile.sdk.event.Event;
import com.telmerex.mobile.sdk.event.Request2;

public interface Dispatcher {

    void dispatch(Event event);

    ServiceHandle open(Request2 sig);
}
