package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure reported by the LC interface (the plugin).
 */
public class CardException extends BaseSdkException {

    public CardException(ErrorInfo error) {
        // Carries the ErrorInfo, e.g. one built by CodecUtil.createError.
        super(error);
    }
}
