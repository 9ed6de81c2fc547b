/*
 * Static helpers that turn backend messages and failures into JSON objects or ApiException2
 * errors. PostRequestTask uses wrapInObject, parseJson, getObject and capitalize to build and
 * unwrap messages. unwrap then checks a finished Result: a missing value becomes an error derived
 * from its exception, and a status code of 30000 or more becomes BACKEND_REMOTE_ERROR. ApiClient
 * uses fromThrowable for failures during setup.
 */
package com.telmerex.mobile.sdk.backend;

import com.telmerex.mobile.sdk.exception.ApiException2;
import com.telmerex.mobile.sdk.error.ErrorCode;
import com.telmerex.mobile.sdk.common.ApiFailure;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseUtils {
	public static ApiException2 createError(final ErrorCode code, String message) {
		ErrorInfo error = new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR, new ErrorDetail(code.getCode(), message));
		return new ApiException2(error);
	}

	public static ApiException2 wrapFailure(final ApiFailure failure) {
		return new ApiException2(failure.getErrorInfo(), failure);
	}

	public static ApiException2 fromThrowable(final Throwable throwable) {
		// The throwable is kept as the cause, and its localized message becomes the detail text.
		return new ApiException2(new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR, new ErrorDetail(ErrorCode.GENERAL_ERROR.getCode(), throwable.getLocalizedMessage())), throwable);
	}

	public static ErrorInfo toApiError(final ErrorInfo.ApiErrorType errorType, Throwable exception) {
		ErrorDetail detail;
		if (exception instanceof ApiException2) {
			detail = ((ApiException2) exception).getErrorInfo().getDetail();
		} else {
			// The class name is matched case-insensitively in this order. For example,
			// javax.net.ssl.SSLHandshakeException gives HTTP_SSL_PROBLEM,
			// java.net.SocketTimeoutException gives HTTP_TIMEOUT, java.net.UnknownHostException
			// gives HTTP_NETWORK_PROBLEM, and any name without "net" gives GENERAL_ERROR.
			String className = exception.getClass().getName();
			if (className.matches("(?i).*net.*ssl.*")) {
				detail = new ErrorDetail(ErrorCode.HTTP_SSL_PROBLEM.getCode(), exception.getLocalizedMessage());
			} else if (className.matches("(?i).*net.*timeout.*")) {
				detail = new ErrorDetail(ErrorCode.HTTP_TIMEOUT.getCode(), exception.getLocalizedMessage());
			} else if (className.matches("(?i).*net.*")) {
				detail = new ErrorDetail(ErrorCode.HTTP_NETWORK_PROBLEM.getCode(), exception.getLocalizedMessage());
			} else {
				detail = new ErrorDetail(ErrorCode.GENERAL_ERROR.getCode(), exception.getLocalizedMessage());
			}
		}
		return new ErrorInfo(errorType, detail);
	}

	public static ErrorDetail parseStatus(JSONObject obj) {
		try {
			// A missing or non-object "status" does not throw; it yields an INVALID_RESPONSE
			// detail, which isSuccessStatus then judges by its code.
			JSONObject status = obj.getJSONObject("status");
			return new ErrorDetail(status);
		} catch (JSONException ex) {
			return new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(), "Invalid response (missing status)");
		}
	}

	public static String capitalize(final String line) {
		// The English locale keeps the result the same whatever the device language; null and
		// empty input come back unchanged.
		return line != null && line.length() != 0 ? line.substring(0, 1).toUpperCase(Locale.ENGLISH) + line.substring(1) : line;
	}

	public static JSONObject unwrap(Result apiResult) throws ApiException2 {
		if (!apiResult.hasValue()) {
			ErrorInfo apiError;
			// An ApiFailure keeps its own ErrorInfo. Any other exception goes through toApiError,
			// which for an ApiException2 keeps only its detail and sets the type to BACKEND_ERROR.
			if (apiResult.getError() != null) {
				Exception ex = apiResult.getError();
				if (ex instanceof ApiFailure) {
					apiError = ((ApiFailure) ex).getErrorInfo();
				} else {
					apiError = ResponseUtils.toApiError(ErrorInfo.ApiErrorType.BACKEND_ERROR, apiResult.getError());
				}
			} else {
				// Reached when a Result has neither a value nor an error, as with one built from a
				// null value.
				apiError = new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR, new ErrorDetail(ErrorCode.GENERAL_ERROR.getCode(), ""));
			}
			throw new ApiException2(apiError);

		}
		JSONObject json = (JSONObject) apiResult.getValue();
		ErrorDetail status = ResponseUtils.parseStatus(json);
		if (!isSuccessStatus(status)) {
			ErrorInfo error = new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_REMOTE_ERROR, status);
			throw new ApiException2(error);
		}

		return json;
	}

	public static JSONObject getObject(String name, JSONObject respObj) throws JSONException {
		if(name != null && name.length() != 0) {
			return respObj.getJSONObject(name);
		} else {
			throw new JSONException("Name must not be empty or null");
		}
	}


	// Status codes below 30000 count as success
	public static boolean isSuccessStatus(final ErrorDetail detail) {
		// For example, code 0 passes and 30000 fails.
		return 30000 - detail.getCode() > 0;
	}

	public static JSONObject parseJson(String data) {
		try {
			// Invalid JSON gives an empty object instead of an exception, so callers meet the
			// problem later as a missing key.
			JSONObject json = new JSONObject(data);
			return json;
		} catch(JSONException ex) {
			return new JSONObject();
		}
	}

	public static JSONObject wrapInObject(String name, JSONObject obj) throws JSONException {
		if(name != null && name.length() != 0) {
			JSONObject nw = new JSONObject();
			nw.put(name, obj);
			return nw;
		} else {
			throw new JSONException("Name must not be empty or null");
		}
	}
}
