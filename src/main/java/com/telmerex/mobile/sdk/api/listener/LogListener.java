package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.ReaderInfo;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.RfTechnology;

/**
 * Listener for RF interface status changes.
 */
public interface LogListener extends StateListener {
    
    /**
     * Callback notifying the activation of an RF interface.
     *
     * @param timeStamp
     *            The timestamp related to the event.
     * @param rfTechnology
     *             RF technology related to the event.
     * @param readerInfo
     *             reader related information.
     */
    public void rfInterfaceActivatedEvent(final long timeStamp, final RfTechnology rfTechnology,
            final ReaderInfo readerInfo);

    /**
     * Callback notifying a change of an RF interface state.
     *
     * @param readerInfo
     *             reader related information.
     * @param state
     *             the new state
     */
    public void rfInterfaceChangeEvent(final ReaderInfo readerInfo, final RfInterfaceState state);

    /**
     * Callback notifying the deactivation of an RF interface.
     *
     * @param timeStamp
     *            The timestamp related to the event.
     * @param rfTechnology
     *             RF technology related to the event.
     * @param readerInfo
     *             reader related information.
     */
    public void rfInterfaceDeactivatedEvent(final long timeStamp, final RfTechnology rfTechnology,
            final ReaderInfo readerInfo);
    
}
