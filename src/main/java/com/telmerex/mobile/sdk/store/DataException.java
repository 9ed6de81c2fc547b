/*
 * Wraps an ErrorInfo, with or without an underlying cause, as a ModelException subtype that the
 * store's conversion methods throw when they fail.
 */
package com.telmerex.mobile.sdk.store;

import com.telmerex.mobile.sdk.model.ModelException;
import com.telmerex.mobile.sdk.common.ErrorInfo;

public class DataException extends ModelException {

    public DataException(ErrorInfo error) {
        super(error);
    }

    public DataException(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }

    @Override
    public ErrorInfo getError() {
        return super.getError();
    }

}
