package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.SdkErrorInfo;
import com.telmerex.mobile.sdk.api.types.SdkStatusInfo;
import com.telmerex.mobile.sdk.api.types.StatusCode;

/**
 * isOk reflects only the status code, not the category of the attached error, so the two can
 * disagree.
 */
public final class SdkStatus implements SdkStatusInfo
{
	private StatusCode status;
	private SdkErrorInfo error;

	public SdkStatus(StatusCode status, SdkErrorInfo error)
	{
		super();
		this.status = status;
		this.error = error;
	}

	@Override
	public StatusCode getStatus()
	{
		return status;
	}

	@Override
	public boolean isOk()
	{
		return status == StatusCode.OK;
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
