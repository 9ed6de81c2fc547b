/*
 * Performs one JSON POST as an AsyncTask. doInBackground runs on a worker thread: it builds the
 * URL and the wrapped body from the operation name, lets ApiClient add authorization and user
 * agent, runs the call synchronously and unwraps the reply. Every outcome, value or exception, is
 * packed into a Result that onPostExecute hands to the listener. execute must be given exactly the
 * name and a JSONObject.
 */
package com.telmerex.mobile.sdk.backend;

import android.os.AsyncTask;

import com.telmerex.mobile.sdk.exception.ApiException2;
import com.telmerex.mobile.sdk.listener.EventListener;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.RequestBody;
import com.telmerex.mobile.sdk.error.ErrorCode;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import java.io.Reader;
import java.security.cert.CertificateException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestTask extends AsyncTask
{
	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

	private EventListener listener;
	private ApiClient client;

	public PostRequestTask(ApiClient client, EventListener listener)
	{
		this.listener = listener;
		this.client = client;
	}

	private Request buildRequest(String url, String name, JSONObject params) throws JSONException {
		// For name "getUser" the body becomes {"getUserRequest": params}.
		JSONObject body = ResponseUtils.wrapInObject(name + "Request", params);

		RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body.toString());

		Request req = new Request.Builder()
				.url(url)
				.post(requestBody)
				.build();
		return req;
	}

	private String readAll(Reader rd) {
		// The \A delimiter matches only at the start of input, so the single token is the whole
		// stream; an empty stream gives "".
		Scanner s = new Scanner(rd).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	@Override
	protected Result doInBackground(Object... params) {
		try {
			// A wrong count returns an error Result at once. Wrong types throw ClassCastException,
			// which the catch below also turns into a Result.
			if (params.length != 2) {
				return new Result(new RuntimeException("Invalid parameters"));
			}

			String name = (String) params[0];
			JSONObject body = (JSONObject) params[1];

			String url = this.buildUrl(name);

			Request request = buildRequest(url, name, body);
			request = client.authorize(request);
			request = client.addUserAgent(request);


			Response response = client.getHttpClient().newCall(request).execute();
			JSONObject result;
			try {
				result = parseResponse(response, name);
			} finally {
				// Closing the body in finally releases the connection even when parsing throws.
				response.body().close();
			}

			return new Result(result);
		} catch(Exception ex) {
			// A handshake rejected by the custom trust store is reported as HTTP_SSL_PINNING, and
			// only the direct cause is checked. Every other exception, including an ApiException2
			// from parseResponse, is passed on unchanged.
			if(this.client.usesCustomCertificates() && ex.getCause() instanceof CertificateException) {
				ErrorDetail error = new ErrorDetail(ErrorCode.HTTP_SSL_PINNING.getCode(), ex.getLocalizedMessage());
				ErrorInfo apiError = new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR, error);
				return new Result(new ApiException2(apiError));
			} else {
				return new Result(ex);
			}
		}
	}

	/**
	 * With base URL "/api" and name "getUser" this gives "/api/GetUser"; an existing trailing
	 * slash is not doubled.
	 */
	String buildUrl(String name) {
		String url = client.getBaseUrl();
		if(!url.endsWith("/")) {
			url += "/";
		}
		url += ResponseUtils.capitalize(name);
		return url;
	}

	/**
	 * Statuses outside 200–299 become BACKEND_HTTP_ERROR with the HTTP code. contentLength is -1
	 * when unknown, so only a declared zero length takes the second branch. An undeclared empty
	 * body reads as "", parses to {}, then fails the unwrap as a parsing problem.
	 */
	JSONObject parseResponse(Response resp, String name) throws ApiException2 {
		if(!resp.isSuccessful()) {
			String message = String.format("HTTP status code %s (%s) received", resp.code(), resp.message());
			ErrorDetail error = new ErrorDetail(resp.code(), message);
			ErrorInfo apiError = new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_HTTP_ERROR, error);
			throw (new ApiException2(apiError));
		} else if(resp.body().contentLength() == 0) {
			ErrorDetail error = new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(), "Empty response received");
			ErrorInfo apiError = new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR, error);
			throw(new ApiException2(apiError));
		} else {
			try {
				String read = readAll(resp.body().charStream());
				JSONObject responseData = ResponseUtils.parseJson(read);
				// For name "getUser" the reply must hold an object under "getUserResponse".
				JSONObject data = ResponseUtils.getObject(name + "Response", responseData);
				return data;
			} catch(JSONException ex) {
				ErrorDetail error = new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(), "Problem parsing/unwrapping response");
				ErrorInfo apiError = new ErrorInfo(ErrorInfo.ApiErrorType.BACKEND_ERROR, error);
				throw(new ApiException2(apiError));
			}
		}
	}

	protected void deliverResult(Result result)
	{
		listener.onEvent(result);
	}

	@Override protected void onPostExecute(Object result)
	{
		deliverResult((Result) result);
	}
}
