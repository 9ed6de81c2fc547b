/*
 * Pairs an ErrorCode status with optional error details, as built by StatusMapper.toStatus. isOk
 * compares only the status with ErrorCode.OK, so an attached error never changes the result.
 * toString appends the error's own text, or "null" when there is no error.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.SdkErrorInfo;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.ErrorCode;

public final class SdkStatus implements ApiError
{
	private ErrorCode status;
	private SdkErrorInfo error;

	public SdkStatus(ErrorCode status, SdkErrorInfo error)
	{
		super();
		this.status = status;
		this.error = error;
	}

	@Override
	public ErrorCode getStatus()
	{
		return status;
	}

	@Override
	public boolean isOk()
	{
		return status == ErrorCode.OK;
	}

	@Override
	public SdkErrorInfo getError()
	{
		return error;
	}

	@Override
	public String toString()
	{
		return "TELMEREX Mobile SDK status, status: " + status + " " + error;
	}
}
