/*
 * Holds an error category, a numeric code and an optional description, as built by
 * StatusMapper.toStatus. The code is read as an ErrorType only when the category is SDK_ERROR; for
 * any other category getErrorType yields GENERAL_ERROR.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.SdkErrorInfo;

public class SdkError implements SdkErrorInfo
{
	private ErrorCategory errorType;
	private int errorCode;
	private String description;
	
	public SdkError(ErrorCategory type, int code, String description)
	{
		super();
		errorType = type;
		errorCode = code;
		this.description = description;
	}

	@Override
	public ErrorType getErrorType()
	{
		if(errorType == ErrorCategory.SDK_ERROR)
		    return ErrorType.fromCode(errorCode); 
		return ErrorType.GENERAL_ERROR;
	}


	@Override
	public ErrorCategory getCategory()
	{
		return errorType;
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String toString()
	{
		String description = this.description;
		if(description == null )
			description = "None";
		String error = "";
		// Outside SDK_ERROR the raw number is printed; e.g. code 404 under HTTP_ERROR prints as
		// 404, and a null description prints as None.
		if(errorType == ErrorCategory.SDK_ERROR)
			error = this.getErrorType().toString();
		else
		{
			error = Integer.toString(errorCode);
		}
		return "Type: " + errorType + " Error: " + error + " Description: " + description;
	}
}
