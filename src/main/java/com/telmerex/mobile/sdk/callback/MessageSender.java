package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.common.ErrorInfo;

/**
 * Receiver of a synchronisation's outcome.
 */
public interface MessageSender {

    /**
     * A synchronisation could not start.
     */
    void onError(ErrorInfo error);

    /**
     * The synchronisation ended, and the error carries its outcome.
     */
    void onFinished(ErrorInfo error);

    /**
     * The backend had nothing yet; the synchronisation asks again after a delay.
     */
    void onRetry();
}
