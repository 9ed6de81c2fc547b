/*
 * Guards an SdkController with one lock and keeps a local count of queued messages, capped at
 * 50000. enqueue wraps its arguments in a DataPayload, hands it to applySettings and counts it.
 * acknowledgeSent subtracts the number returned by getRetryCount, and reloadCount replaces the
 * count with the value of getTimeout. takeAll and compact forward to the backend without touching
 * the count. Every SdkRequestException is rethrown as an LcMessageException carrying the same
 * error.
 */
package com.telmerex.mobile.sdk.lcmessage;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.types.InterfaceKind;
import com.telmerex.mobile.sdk.data.ApduCommand2;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.credential.DataPayload;
import com.telmerex.mobile.sdk.data.MessageOrigin;

import org.json.JSONArray;

public class BackendQueue {
    private SdkController backend;
    private int queuedCount;
    /**
     * Holds the last value that acknowledgeSent subtracted; nothing else here reads it.
     */
    private int lastBackendCount;
    private final Object lock;

    public BackendQueue(SdkController sdkController) {
        this.backend = sdkController;
        this.queuedCount = 0;
        this.lastBackendCount = 0;
        this.lock = new Object();
    }

    public void acknowledgeSent() throws LcMessageException {
        synchronized (this.lock) {
            try {
                this.lastBackendCount = this.backend.getRetryCount();
                this.queuedCount -= this.lastBackendCount;
            } catch (SdkRequestException sdkRequestException) {
                throw new LcMessageException(sdkRequestException.getError());
            }
        }
    }

    public void enqueue(MessageOrigin messageType, ApduCommand2 apduCommand, CommandResponse commandResponse, long value, String text, InterfaceKind interfaceKind, byte[] data) throws LcMessageException {
        synchronized (this.lock) {
            try {
                // Java monitors are reentrant, so calling size() while holding the lock does not
                // block. Once 50000 messages are counted, the next enqueue is refused.
                if (this.size() >= 50000) {
                    ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.LC_MESSAGE_TO_BACKEND_QUEUE_FULL, "LC Message Buffer for Backend is full");
                    throw new LcMessageException(errorInfo);
                }
                DataPayload dataPayload = new DataPayload(1, 1, messageType, apduCommand, commandResponse, value, text, interfaceKind, data);
                // The count grows only after applySettings returns, so a failed hand-off leaves it
                // unchanged.
                this.backend.applySettings(dataPayload);
                ++this.queuedCount;
            } catch (SdkRequestException sdkRequestException) {
                throw new LcMessageException(sdkRequestException.getError());
            }
        }
    }

    public JSONArray takeAll() throws LcMessageException {
        synchronized (this.lock) {
            try {
                // Returns the backend's array as is; the count changes only when acknowledgeSent
                // is called later.
                return this.backend.getJsonStatus();
            } catch (SdkRequestException sdkRequestException) {
                throw new LcMessageException(sdkRequestException.getError());
            }
        }
    }

    public int size() {
        synchronized (this.lock) {
            return this.queuedCount;
        }
    }

    public void reloadCount() throws LcMessageException {
        synchronized (this.lock) {
            try {
                // Discards the local count and takes the backend's value instead.
                this.queuedCount = this.backend.getTimeout();
            } catch (SdkRequestException sdkRequestException) {
                throw new LcMessageException(sdkRequestException.getError());
            }
        }
    }

    public void compact() throws LcMessageException {
        synchronized (this.lock) {
            try {
                // Passes 819200 and ignores the return value; only a failure reaches the caller.
                this.backend.getErrorText(819200);
            } catch (SdkRequestException sdkRequestException) {
                throw new LcMessageException(sdkRequestException.getError());
            }
        }
    }
}
