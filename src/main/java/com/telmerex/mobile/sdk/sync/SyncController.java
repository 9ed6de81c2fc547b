/*
 * Drives a synchronize cycle against the backend. Each request carries stored file infos, SE
 * operations read from the session and the results of the previous SE processing. Each response
 * stores the returned files, runs any SE operations it lists and then sends another request,
 * schedules a delayed retry or finishes. start sends the first request, and this object receives
 * each response as the EventListener passed to post. The pending flag, set when a request carried
 * SE operations, makes the next response finish the SE session first. Errors raised while handling
 * a response or a retry end in listener.onFinished, and CORE_ERROR failures are also reported
 * through errorReporter.
 */
package com.telmerex.mobile.sdk.sync;

import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.operation.SyncOperation;
import com.telmerex.mobile.sdk.exception.ApiException2;
import com.telmerex.mobile.sdk.listener.EventListener;
import com.telmerex.mobile.sdk.backend.ApiClient;
import com.telmerex.mobile.sdk.backend.ResponseUtils;
import com.telmerex.mobile.sdk.backend.Result;
import com.telmerex.mobile.sdk.repository.FileStore;
import com.telmerex.mobile.sdk.repository.SeProcessor;
import com.telmerex.mobile.sdk.repository.SeSession;
import com.telmerex.mobile.sdk.callback.MessageSender;
import com.telmerex.mobile.sdk.error.ErrorCode;
import com.telmerex.mobile.sdk.data.FileInfo;
import com.telmerex.mobile.sdk.data.FileRecord;
import com.telmerex.mobile.sdk.common.EncodingException;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.common.ErrorInfo.ApiErrorType;
import com.telmerex.mobile.sdk.common.RepositoryException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronize cycle Orchestrator
 */
public class SyncController implements EventListener {
	/**
	 * Indexed by retryCount when a retry is scheduled. With maxRetries at 3, only 500, 1000 and
	 * 2000 ms are reached, because scheduleRetry finishes the cycle once retryCount reaches 3.
	 */
	private static final long[] RETRY_DELAYS_MS = { 500, 1_000, 2_000, 4_000, 8_000, 10_000, 10_000, 10_000 };
	/**
	 * Has to stay below RETRY_DELAYS_MS.length (8), because scheduleRetry uses retryCount, which
	 * can reach maxRetries minus one, as an index into that array.
	 */
	private int maxRetries = 3;

	private BackendClient errorReporter;
	private ApiClient syncSettings;
	private MessageSender listener;
	private SeProcessor seProcessor;
	private SeSession seSession;
	private FileStore fileStore;

	private Handler handler;
	private String instanceId;

	/**
	 * Counts consecutive NOP retries. It is reset by start, by SYNCHRONIZE_META or MORE_AVAILABLE
	 * responses, and when retries run out.
	 */
	private int retryCount = 0;
	/**
	 * Set when a request carried SE operations. The next response clears it through consumePending
	 * and finishes the SE session.
	 */
	private boolean pending = false;
	/**
	 * Cleared by onEvent on every response, so follow-up and retry requests always send forceSync
	 * false.
	 */
	private boolean forceSync;

	/**
	 * @param errorReporter backend client
	 * @param syncSettings  client sending the synchronize request
	 * @param listener      receiver of the cycle's result
	 * @param seProcessor   handler of secure element for synchronize
	 */
	public SyncController(BackendClient errorReporter, ApiClient syncSettings, MessageSender listener,
			SeProcessor seProcessor, FileStore fileStore, SeSession seSession) {
		this.errorReporter = errorReporter;
		this.syncSettings = syncSettings;
		this.listener = listener;
		this.seProcessor = seProcessor;
		this.fileStore = fileStore;
		this.seSession = seSession;

		// Bound to the main looper, so retry runnables run on the main thread whatever thread
		// calls onEvent.
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Start the synchronization cycle
	 *
	 * @param instanceId of the endpoint (mobile device)
	 * @throws ApiException
	 */
	public void start(String instanceId, boolean forceSync) throws ApiException2 {
		// An ApiException2 from the first synchronize propagates to the caller here instead of
		// reaching listener.onFinished.
		this.instanceId = instanceId;
		this.forceSync = forceSync;

		retryCount = 0;
		synchronize(null);
	}

	/**
	 * Get current pending state. A call to this method resets it.
	 *
	 * @return pending state
	 */
	public boolean consumePending() {
		boolean pendingState = pending;
		pending = false;
		return pendingState;
	}

	/**
	 * Stores files in list order and stops at the first RepositoryException. Files before it stay
	 * stored and the later ones are skipped.
	 */
	void storeFiles(List<FileRecord> files) throws ApiException2 {
		for (FileRecord file : files) {
			try {
				fileStore.storeFile(file);
			} catch (RepositoryException e) {
				ErrorInfo error = e.getError();
				if (error.getType() == ApiErrorType.CORE_ERROR) {
					errorReporter.reportLastOperationResult(instanceId, e);
				}

				throw new ApiException2(error);
			}
		}
	}

	/**
	 * A repository failure gives an empty list, and buildRequest then leaves out fileInfos
	 * altogether.
	 */
	List<FileInfo> loadFiles() {
		try {
			return fileStore.getFileInfos();

		} catch (RepositoryException e) {
			// nop: we just report with an empty list
		}

		return new ArrayList<FileInfo>();
	}

	/**
	 * The returned results become the seProcessorResults of the next synchronize call made from
	 * onEvent.
	 */
	JSONArray processSeOperations(JSONArray operations) throws ApiException2 {
		try {
			JSONArray results = seProcessor.process(operations);
			return results;

		} catch (RepositoryException e) {
			throw ResponseUtils.wrapFailure(e);
		}
	}

	/**
	 * pending is set before post, so the response to a request that carried SE operations finishes
	 * the session. When buildRequest fails it returns null, which is turned into an ApiException2,
	 * and nothing is posted.
	 */
	private void synchronize(JSONArray seProcessorResults) throws ApiException2 {

		// load file infos
		List<FileInfo> fileInfos = loadFiles();

		// prepare SE
		prepareSe();

		// get mobile messages
		JSONArray seOperations = readSeOperations();
		if (seOperations.length() > 0) {
			setPending(true);
		}

		// perform synchronize call
		JSONObject content = buildRequest(instanceId, forceSync, fileInfos, seProcessorResults, seOperations);
		if (content == null) {
			throw ResponseUtils.fromThrowable(new JSONException("synchronize request could not be built"));
		}
		syncSettings.post("synchronize", content, this);
	}

	// populates synchronize request json object
	JSONObject buildRequest(String mobileAppInstanceId, boolean forceSync, List<FileInfo> fileInfos,
			JSONArray seOperationResults, JSONArray seOperations) {

		JSONObject content = new JSONObject();
		try {
			// adds sync content
			JSONObject syncContent = new JSONObject();

			JSONArray infos = new JSONArray();
			// fileInfos is omitted when the list is null or empty, while forceSync is always
			// written; e.g. an empty list gives syncContent {"forceSync": false}.
			if (fileInfos != null && fileInfos.size() > 0) {
				for (FileInfo info : fileInfos) {
					infos.put(FileInfo.toJson(info));
				}

				// only add 'fileInfos' to 'syncContent' object if there are fileInfos
				syncContent.put("fileInfos", infos);
			}
			syncContent.put("forceSync", forceSync);
			content.put("syncContent", syncContent);

			// mobile instance id
			content.put("mobileAppInstanceId", mobileAppInstanceId);

			// se operations
			content.put("seOperations", seOperationResults);

			// mobile operations
			if (seOperations != null && seOperations.length() > 0) {
				// lcMessages is added only when there are operations to send. seOperations is put
				// even when it is null, and org.json's put removes the key for a null value, so a
				// request built with null results carries no seOperations.
				content.put("lcMessages", seOperations);
			}

		} catch (JSONException e) {
			// an incomplete request is not returned
			return null;
		} catch (EncodingException e) {
			// an incomplete request is not returned
			return null;
		}

		return content;
	}

	/**
	 * Any ApiException2 raised while handling the response, whether from unwrap, parsing, file
	 * storage, SE processing or the follow-up synchronize, is caught at the bottom and ends the
	 * cycle with its error.
	 */
	@Override
	public void onEvent(Result result) {
		// reset forced flag after request
		forceSync = false;

		try {
			JSONObject content = ResponseUtils.unwrap(result);

			// Runs before the content is parsed, so the session is finished even when the response
			// turns out to be invalid.
			if (consumePending()) {
				// messages were sent with the last request: finish the SE session
				finishSession();
			}

			List<FileRecord> files = new ArrayList<>();
			SyncOperation operation;
			boolean performSeOperations;
			JSONArray seOperations;

			try {
				// valueOf throws IllegalArgumentException for a name not in SyncOperation, and
				// getString throws JSONException when operation is missing. Both become
				// BACKEND_ERROR exceptions below.
				operation = SyncOperation.valueOf(content.getString("operation"));
				seOperations = content.optJSONArray("seOperations");
				performSeOperations = seOperations != null && seOperations.length() > 0;

				JSONArray fileInfos = content.optJSONArray("files");
				// A missing files array keeps the empty list, so storeFiles stores nothing.
				files = fileInfos != null ? parseFiles(fileInfos) : files;
			} catch (IllegalArgumentException e) {
				ErrorDetail errorDetail = new ErrorDetail(ErrorCode.UNKNOWN_OPERATION.getCode(),
						"unknown operation in response");
				ErrorInfo errorInfo = new ErrorInfo(ApiErrorType.BACKEND_ERROR, errorDetail);
				throw new ApiException2(errorInfo);

			} catch (JSONException e) {
				ErrorDetail errorDetail = new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(), "invalid sync content");
				ErrorInfo errorInfo = new ErrorInfo(ApiErrorType.BACKEND_ERROR, errorDetail);
				throw new ApiException2(errorInfo);
			}

			// store files
			storeFiles(files);

			// obtain updates from SE
			JSONArray seResult = performSeOperations ? processSeOperations(seOperations) : null;

			switch (operation) {

			// Both cases send another request right away with the SE results. Resetting retryCount
			// means a later run of NOP responses starts again at the shortest delay.
			case SYNCHRONIZE_META:
			case MORE_AVAILABLE:
				retryCount = 0;

				// opportunity to process more messages
				synchronize(seResult);

				break;

			case NOP:
				// schedule retry
				scheduleRetry();
				// Increased only after scheduleRetry has used it as the delay index, e.g. the
				// first NOP posts after 500 ms and leaves retryCount at 1.
				retryCount += 1;

				break;

			// Finishes with a default-constructed ErrorInfo, the same value scheduleRetry passes
			// when retries run out.
			case DONE:
				// finished successful
				listener.onFinished(new ErrorInfo());

				break;

			// Names that SyncOperation does not know already fail in valueOf. This branch only
			// catches enum values without a case above and, unlike the catch below, never reports
			// to errorReporter.
			default:
				ErrorInfo error = new ErrorInfo(ApiErrorType.BACKEND_ERROR,
						new ErrorDetail(ErrorCode.UNKNOWN_OPERATION.getCode(), "Unknown operation"));
				listener.onFinished(error);
			}

		} catch (ApiException2 e) {
			ErrorInfo error = e.getError();
			// Only CORE_ERROR failures go to the backend, but every caught error still reaches the
			// listener.
			if (error.getType() == ApiErrorType.CORE_ERROR) {
				errorReporter.reportLastOperationResult(instanceId, e);
			}

			listener.onFinished(error);
		}
	}

	/**
	 * Parses entries in order and fails the whole array at the first bad entry, so onEvent stores
	 * none of the files from a malformed array.
	 */
	List<FileRecord> parseFiles(JSONArray fileRecords) throws ApiException2 {
		List<FileRecord> files = new ArrayList<>();

		try {
			for (int i = 0; i < fileRecords.length(); i += 1) {
				JSONObject json = fileRecords.getJSONObject(i);

				FileRecord file = FileRecord.fromJson(json);
				files.add(file);
			}

		} catch (EncodingException | JSONException e) {
			throw ResponseUtils.fromThrowable(e);
		}

		return files;
	}

	/**
	 * Like readSeOperations and finishSession, this turns a repository failure into an
	 * ApiException2 through ResponseUtils.wrapFailure.
	 */
	private void prepareSe() throws ApiException2 {
		try {
			seSession.prepare();
		} catch (RepositoryException e) {
			throw ResponseUtils.wrapFailure(e);
		}
	}

	private JSONArray readSeOperations() throws ApiException2 {
		try {
			return seSession.readOperations();
		} catch (RepositoryException e) {
			throw ResponseUtils.wrapFailure(e);
		}
	}

	private void finishSession() throws ApiException2 {
		try {
			seSession.finish();
		} catch (RepositoryException e) {
			throw ResponseUtils.wrapFailure(e);
		}
	}

	/**
	 * Checks the limit before announcing anything. Once retryCount reaches maxRetries, the cycle
	 * finishes with an empty ErrorInfo and onRetry is not called.
	 */
	private void scheduleRetry() {
		if (retryCount >= maxRetries) {
			retryCount = 0;
			listener.onFinished(new ErrorInfo());

			return;
		}

		// announce retry
		listener.onRetry();

		// schedule retry
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// The retry starts without SE results. An ApiException thrown here finishes
					// the cycle with its error.
					synchronize(null);
				} catch (ApiException2 e) {
					// The runnable runs outside onEvent, so it repeats onEvent's error handling
					// itself.
					ErrorInfo error = e.getError();
					if (error.getType() == ApiErrorType.CORE_ERROR) {
						errorReporter.reportLastOperationResult(instanceId, e);
					}

					listener.onFinished(error);
				}
			}
		}, RETRY_DELAYS_MS[retryCount]);
	}

	/**
	 * Only ever called with true; consumePending does the clearing.
	 */
	private void setPending(boolean pending) {
		this.pending = pending;
	}
}
