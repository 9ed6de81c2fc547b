package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.ApiError;

/**
 * Listener for notifications issued by the SDK backend connection.
 */
public interface ConnectionListener extends StateListener {

    /**
     * Callback notifying the end of a backend synchronization.
     *
     * @param sdkStatus status of the synchronization
     */
    void backendSynchronizeDoneEvent(final ApiError sdkStatus);

    /**
     * Callback notifying the start of a backend synchronization.
     */
    public void backendSynchronizeStartEvent();

    /**
     * Callback notifying the end of the registration initialization with the backend.
     *
     * @param sdkStatus status of the registration initialization
     */
    public void backendRegistrationInitializedEvent(final ApiError sdkStatus);

    /**
     * Callback notifying the end of the registration with the backend.
     *
     * @param sdkStatus status of the registration
     */
    public void backendRegistrationFinishedEvent(final ApiError sdkStatus);
}
