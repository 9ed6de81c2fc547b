package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.SdkErrorInfo;
import com.telmerex.mobile.sdk.api.types.SdkErrorInfo.ErrorCategory;
import com.telmerex.mobile.sdk.api.types.SdkErrorInfo.ErrorType;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.ErrorCode;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.common.ApiFailure;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.status.InterfaceStatus;

/**
 * Provides a mapping from the internal error structure to the corresponding external represenation.
 * The internal error structure is a three level hierarchical structure, reported to the application
 * as one flat error code. 
 *
 */

public abstract class StatusMapper
{
	/**
	 * Maps a internal error info structure to a external SdkStatusInfo representation.
	 *  
	 * @param resultCode The result status, which is basically a copy of the mapped error.
	 * @param error The original internal error, may be passed up from internal layers of the sdk.
	 * @return The external representation of the status.
	 */
	public static ApiError toStatus(ErrorCode resultCode, ErrorInfo error)
	{
		ErrorCategory cat = ErrorCategory.SDK_ERROR;
		ErrorType errCode = ErrorType.GENERAL_ERROR;
		int ec = errCode.getCode();
		
		// error and error.getDetail() must be non-null; the description is read from the detail
		// for every type.
		switch (error.getType())
		{
		// Backend remote and HTTP errors pass their detail code through unchanged under their own
		// category. All other branches translate into SDK ErrorType codes.
		case BACKEND_REMOTE_ERROR:
			cat = ErrorCategory.BACKEND_ERROR;
			ec = error.getDetail().getCode();
			break;
		case BACKEND_HTTP_ERROR:
			cat = ErrorCategory.HTTP_ERROR;
			ec = error.getDetail().getCode();
			break;
		case CORE_ERROR:
		{
			SdkResult res = SdkResult.fromCode(error.getDetail().getCode());
			switch (res)
			{
			case OK:
			case GENERAL_ERROR:
			case INVALID_STORAGE_DATA:
			case FILE_CONVERSION_ERROR:
			case FILE_INVALID:
			// Grouping default with the named cases makes every unmapped core result, including
			// OK, report GENERAL_ERROR.
			default:
				ec = errCode.getCode();
				break;

			case SDK_NOT_REGISTERED:
				ec = ErrorType.SDK_NOT_REGISTERED.getCode();
				break;
			case FILE_NOT_FOUND:  
				ec = ErrorType.NEON_FILE_NOT_FOUND.getCode();
				break;
			case DEVICE_STORAGE_FULL:
				ec = ErrorType.DEVICE_STORAGE_FULL.getCode();
				break;
			case WRONG_PARAMETER:
				ec = ErrorType.WRONG_PARAMETER.getCode();
				break;
			case NOT_STARTED:
				ec = ErrorType.NOT_STARTED.getCode();
				break;
			case READER_FOUND_REPORT_INVALID:
				ec = ErrorType.READER_FOUND_REPORT_INVALID.getCode();
				break;
			case WRONG_FILE_STATE:
				ec = ErrorType.NEON_FILE_IN_WRONG_STATE.getCode();
				break;
			case INTERFACE_NOT_HW_ENABLED:
				ec = ErrorType.RF_INTERFACE_NOT_HW_ENABLED.getCode(); 
				break;
			case INTERFACE_NOT_REGISTERED:
			{    
				ec = ErrorType.RF_INTERFACE_NOT_REGISTERED.getCode(); 
				break;
			}
			case INTERFACE_NOT_ACTIVE:
				ec = ErrorType.RF_INTERFACE_NOT_ACTIVE.getCode(); 
				break;
			case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
			{
				ec = ErrorType.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL.getCode();
				break;
			}
			}
			break;
		}
		case BACKEND_ERROR:
		{
			com.telmerex.mobile.sdk.error.ErrorCode code = com.telmerex.mobile.sdk.error.ErrorCode.fromCode(error.getDetail().getCode());
			switch (code)
			{
			case OK:
			case GENERAL_ERROR:
			case UNKNOWN_OPERATION:
			default:
				ec = errCode.getCode();
				break;
			case INVALID_BACKEND_PARAMETERS:
				ec = ErrorType.BACKEND_CONFIGURATION_ERROR.getCode();
				break;
			case INVALID_RESPONSE:
			case HTTP_TIMEOUT:
	        case HTTP_NETWORK_PROBLEM:
	        case HTTP_SSL_PROBLEM:
	        case HTTP_SSL_PINNING:
				ec = ErrorType.BACKEND_COMMUNICATION_ERROR.getCode();
				break;
			}
			break;
		}

		case PLUGIN_ERROR:
		{
			InterfaceStatus statusCode = InterfaceStatus.fromCode(error.getDetail().getCode());
			switch (statusCode)
			{
			case CONNECTION_FAILED_TIMEOUT:
			{
				ec = ErrorType.CONNECTION_FAILED_TIMEOUT.getCode();
				break;
			}
			case CONNECTION_FAILED_ABORTED_BY_APP:
			{
				ec = ErrorType.CONNECTION_FAILED_ABORTED_BY_APP.getCode();
				break;
			}
			case FILE_NOT_FOUND:
			{
				ec = ErrorType.NEON_FILE_NOT_FOUND.getCode();
				break;
			}
			case LC_MESSAGE_QUEUE_FULL:
			{
				ec = ErrorType.LC_MESSAGE_QUEUE_FULL.getCode();
				break;
			}
			case LC_SERVICE0_QUEUE_FULL:
			{
				ec = ErrorType.PASSWORD_QUEUE_FULL.getCode();
				break;
			}
			case INTERFACE_OVERLOAD:
			{
				ec = ErrorType.RF_INTERFACE_OVERLOAD.getCode();
				break;
			}
			default:
				ec = errCode.getCode();
			}
			break;
		}
		case OK:
		{
			cat = ErrorCategory.OK;
			ec = ErrorType.OK.getCode();
			break;
		}
		// Unlisted types, such as the GENERAL_ERROR built by fromThrowable, stay SDK_ERROR with
		// the general code.
		default:
			ec = errCode.getCode();
			break;
		}
		SdkErrorInfo sdkError = new SdkError(cat, ec, error.getDetail().getDescription());
		return new SdkStatus(resultCode, sdkError);
	}
	
	/**
	 * Maps a throwable (possibly containing the internal representation of the status) to a external SdkStatusInfo representation.
	 *  
	 * @param resultCode The result status, which is basically a copy of the mapped error.
	 * @param e The throwable representation of the original internal error, may be passed up from internal layers of the sdk or any layer above.
	 * @return The external representation of the status.
	 */
	public static ApiError fromThrowable(ErrorCode resultCode, Throwable e)
	{
		ErrorInfo error;
		if (e instanceof ApiFailure)
		{
			error = ((ApiFailure)e).getErrorInfo();
		}
		else
		{
			// Non-API throwables get detail code 1, and their message is used only if it is
			// non-empty. The type chosen here means the detail code does not affect the mapped
			// result.
			ErrorDetail detail = new ErrorDetail(1, (e.getMessage()!=null) && (e.getMessage().length() > 0) ? e.getMessage() : "GENERAL ERROR");
			error = new ErrorInfo(ErrorInfo.ApiErrorType.GENERAL_ERROR, detail);
		}
		return toStatus(resultCode, error);
	}
}
