package com.miviza.sdk.api.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.miviza.okdrksdk.data.Api.WebService;
import com.miviza.okmobilekeysdk.data.model.StatusResponse;
import com.miviza.sdk.Utilities.Utilities;
import com.miviza.sdk.api.response.session.SessionResponse;
import com.miviza.sdk.interfaces.OpenKeyCallBack;

import java.util.Collections;
import java.util.Map;

import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Requests to the OpenKey backend at the base URL the session stored: the SDK's own calls, with
 * the guest's token as bearer, and the Retrofit client that WebService runs on. Replies come on
 * the main thread.
 */
public final class Api {
    /**
     * The paths start with "/", so Retrofit resolves them against the host and drops any path in
     * base_url.
     */
    interface Sdk {
        @POST("/api/sdk/session")
        Call<SessionResponse> session(@Header("X-API-KEY") String apiKey, @Header("Authorization") String token);

        @POST("/api/sdk/personalization/complete")
        Call<StatusResponse> personalizationComplete(@Header("Authorization") String token);

        @POST("/api/sdk/log")
        Call<StatusResponse> log(@Header("Authorization") String token, @Body Map<String, Integer> body);
    }

    /** Receives a reply's body, or null when the call failed or the backend refused it. */
    public interface Reply<T> {
        void on(T body);
    }

    /**
     * Shared by Sdk and WebService, and rebuilt when base_url changes.
     */
    private static Retrofit retrofit;

    private Api() {
    }

    /**
     * Synchronized so that concurrent callers do not build two clients.
     */
    private static synchronized Retrofit retrofit(Context context) {
        // base_url must be a full http or https URL; otherwise HttpUrl.get throws
        // IllegalArgumentException.
        HttpUrl url = HttpUrl.get(Utilities.getInstance().getValue("base_url", "", context));
        if (retrofit == null || !retrofit.baseUrl().equals(url)) {
            Handler main = new Handler(Looper.getMainLooper());
            // Posting to the main looper delivers every reply on the main thread.
            retrofit = new Retrofit.Builder().baseUrl(url).callbackExecutor(main::post)
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }
        return retrofit;
    }

    public static WebService webService(Context context) {
        return retrofit(context).create(WebService.class);
    }

    private static Sdk sdk(Context context) {
        return retrofit(context).create(Sdk.class);
    }

    private static String bearer(Context context) {
        return "Bearer " + Utilities.getInstance().getValue("auth_token", "", context);
    }

    public static <T> void enqueue(Call<T> call, Reply<T> reply) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // A refused call gives null, the same as a network failure, so the caller cannot
                // tell the two apart.
                reply.on(response.isSuccessful() ? response.body() : null);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                reply.on(null);
            }
        });
    }

    /** The backend's message for a refused call, from its error body. */
    private static String error(Response<?> response) {
        try {
            // Any problem reading the error body falls back to the HTTP status message. That
            // includes the missing body of a 2xx reply whose success is not true.
            StatusResponse status = new Gson().fromJson(response.errorBody().charStream(), StatusResponse.class);
            return status.getData().getMessage();
        } catch (Exception e) {
            return response.message();
        }
    }

    /**
     * Opens a session for the stored token. Its values are stored for the rest of the SDK before
     * the callback hears of it.
     */
    public static void session(Context context, String apiKey, OpenKeyCallBack callBack) {
        sdk(context).session(apiKey, bearer(context)).enqueue(new Callback<SessionResponse>() {
            @Override
            public void onResponse(Call<SessionResponse> call, Response<SessionResponse> response) {
                SessionResponse session = response.body();
                // A 2xx reply counts as a failure unless success is true.
                if (session == null || !Boolean.TRUE.equals(session.getSuccess())) {
                    callBack.sessionFailure(error(response), String.valueOf(response.code()));
                    return;
                }
                Utilities utilities = Utilities.getInstance();
                // Stored before the callback, so that initialize can read lock_vendor and drk can
                // read access_key. A missing mobile key is stored as "" and a missing status as
                // "0".
                utilities.saveValue("lock_vendor", session.getLockVendor(), context);
                utilities.saveValue("mobile_key", session.getMobileKey() == null ? "" : session.getMobileKey(), context);
                utilities.saveValue("mobile_key_status", String.valueOf(session.getMobileKeyStatus() == null ? 0 : session.getMobileKeyStatus()), context);
                utilities.saveValue("access_key", session.getAccessKey(), context);
                callBack.sessionResponse(session);
            }

            @Override
            public void onFailure(Call<SessionResponse> call, Throwable t) {
                // "-1" marks a call that got no HTTP reply.
                callBack.sessionFailure(String.valueOf(t.getMessage()), "-1");
            }
        });
    }

    /** Records an SDK event (1 = a door opened) for the guest. */
    public static void logSDK(Context context, int event) {
        // The reply is ignored, so a failed log is never retried.
        enqueue(sdk(context).log(bearer(context), Collections.singletonMap("event", event)), status -> {
        });
    }

    /** Tells the backend that this device is personalised; initialisation ends with the reply. */
    public static void setPeronalizationComplete(Context context, OpenKeyCallBack callBack) {
        enqueue(sdk(context).personalizationComplete(bearer(context)), status -> {
            if (status != null && Boolean.TRUE.equals(status.getSuccess())) {
                callBack.initializationSuccess();
            } else {
                callBack.initializationFailure("PERSONALIZATION FAILED");
            }
        });
    }
}
