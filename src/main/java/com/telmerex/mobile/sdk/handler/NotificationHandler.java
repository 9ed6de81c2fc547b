package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.callback.MessageSender;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.SdkController;

/**
 * Tells the core how a synchronisation ended.
 */
public class NotificationHandler implements MessageSender {

    private final SdkController controller;

    public NotificationHandler(SdkController controller) {
        this.controller = controller;
    }

    /**
     * The client also throws this error to the core, which ends the synchronisation from there.
     */
    @Override
    public void onError(ErrorInfo error) {
    }

    @Override
    public void onFinished(ErrorInfo error) {
        // The only outcome passed on from here; onError and onRetry leave the core to learn the
        // end another way.
        controller.addSessionHandler(error);
    }

    /**
     * The synchronisation is still running; the core hears when it finishes.
     */
    @Override
    public void onRetry() {
    }
}
