/*
 * Bridges the Play Integrity standard API to JavaScript in two steps. prepareIntegrityToken builds
 * a token provider for a cloud project number and keeps it in a field, then getToken asks that
 * provider for a token. Neither method returns a value: every outcome, success or failure, is
 * emitted as a "PLAY_INTEGRITY_EVENT" whose map holds one key naming the outcome. getToken needs
 * an earlier successful preparation, because the provider is stored only by that success listener.
 */
package com.zalberix.android.app.playintegrity;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

public class PlayIntegrityModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;
    /**
     * Written only by the preparation success listener and read by getToken. It is null until a
     * preparation succeeds, and each later success replaces it.
     */
    private StandardIntegrityManager.StandardIntegrityTokenProvider integrityTokenProvider;

    private static PlayIntegrityModule instance = null;

    private static final String TAG = "[PLAY_INTEGRITY_MODULE]";

    public PlayIntegrityModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;

        instance = this;
    }

    @Override
    public String getName() {
        return "PlayIntegrity";
    }

    @ReactMethod
    public void prepareIntegrityToken(String cloudProjectNumber) {
        // Create an instance of a manager.
        try {
            StandardIntegrityManager integrityManager = IntegrityManagerFactory.createStandard(reactContext.getApplicationContext());

            // A non-numeric string throws NumberFormatException here, which the outer catch
            // reports as prepareTokenFailed.
            long projectNumber = Long.parseLong(cloudProjectNumber);

            // Prepare integrity token.
            integrityManager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(projectNumber).build())
                    .addOnSuccessListener(provider -> {
                        integrityTokenProvider = provider;

                        WritableMap params = Arguments.createMap();
                        // The value sent is the provider's string form, so JS receives only a
                        // success signal, not something it can use to request tokens.
                        params.putString("prepareTokenSuccess", String.valueOf(provider));
                        sendEventWithName("PLAY_INTEGRITY_EVENT", params);
                    }).addOnFailureListener(exception -> {
                    WritableMap params = Arguments.createMap();
                    params.putString("prepareTokenFailed", String.valueOf(exception));
                    sendEventWithName("PLAY_INTEGRITY_EVENT", params);
                });

        } catch (Exception ex) {
            // Handles failures thrown synchronously while starting preparation, whereas the
            // failure listener handles asynchronous ones. Both report under the same key.
            WritableMap params = Arguments.createMap();
            params.putString("prepareTokenFailed", String.valueOf(ex));
            sendEventWithName("PLAY_INTEGRITY_EVENT", params);
        }
    }

    @ReactMethod
    public void getToken() {
        try {
            // Request the integrity token from the prepared provider.
            integrityTokenProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest
                .builder().build())
                .addOnSuccessListener(response -> {
                    WritableMap params = Arguments.createMap();
                    // The token string itself is the event value, so JS reads it from the
                    // getTokenSuccess key.
                    params.putString("getTokenSuccess", String.valueOf(response.token()));
                    sendEventWithName("PLAY_INTEGRITY_EVENT", params);
                })
                .addOnFailureListener(exception -> {
                    WritableMap params = Arguments.createMap();
                    params.putString("getTokenFailed", String.valueOf(exception));
                    sendEventWithName("PLAY_INTEGRITY_EVENT", params);
                });

        } catch (Exception ex) {
            WritableMap params = Arguments.createMap();
            // If getToken runs before any preparation has succeeded, the null provider throws at
            // the request call and JS receives getTokenFailed carrying the exception text.
            params.putString("getTokenFailed", String.valueOf(ex));
            sendEventWithName("PLAY_INTEGRITY_EVENT", params);
        }
    }

    // Emit an event to JS
    public void sendEventWithName(String eventName, WritableMap msgObj) {
        // An empty name or a null map is treated as a caller error and throws, unlike failures
        // during emission below.
        if (TextUtils.isEmpty(eventName) || msgObj == null) {
            throw new IllegalArgumentException("eventName and msgObj can't be null");
        }
        if (reactContext != null) {
            try {
                // Exceptions while emitting are dropped, so JS receives nothing for that event.
                // With no context, nothing is sent at all.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, msgObj);
            } catch (Exception e) /* ignore */ {
            }
        }
    }
}
