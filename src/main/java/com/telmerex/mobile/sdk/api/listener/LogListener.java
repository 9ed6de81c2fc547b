package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfState;
import com.telmerex.mobile.sdk.api.types.LcIdMode;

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
    public void rfInterfaceActivatedEvent(final long timeStamp, final LcIdMode rfTechnology,
            final RfInterface readerInfo);

    /**
     * Callback notifying a change of an RF interface state.
     *
     * @param readerInfo
     *             reader related information.
     * @param state
     *             the new state
     */
    public void rfInterfaceChangeEvent(final RfInterface readerInfo, final RfState state);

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
    public void rfInterfaceDeactivatedEvent(final long timeStamp, final LcIdMode rfTechnology,
            final RfInterface readerInfo);
    
}
