/*
 * Checked-path SDK exception carrying an ErrorInfo and a detail string; SdkController declares it
 * on most of its methods.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.ErrorInfo;

public class SdkRequestException extends BaseSdkException {

    String detailMessage;

    public SdkRequestException(ErrorInfo error, String detailMsg) {
        super(error);
        this.detailMessage = detailMsg;
    };

    /**
     * Same as the two-argument form, but also hands the cause to the superclass.
     */
    public SdkRequestException(ErrorInfo error, String detailMsg, Throwable throwable) {
        super(error, throwable);
        this.detailMessage = detailMsg;
    }

    @Override
    public ErrorInfo getError() {
        return super.getError();
    }


}
