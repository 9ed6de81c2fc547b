package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * The SDK's entry: initialize it once with the app's configuration, then use its mobile keys and
 * reader connection controller.
 */
public final class MobileKeysApi {

    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private Context context;
    private ApiConfiguration apiConfiguration;
    private ScanConfiguration scanConfiguration;
    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the context and configuration the SDK is built from. The SDK itself (the mobile keys
     * over the secure element, and the reader connections) is app/codec's and is built here once
     * app/codec is in the build; until then the API stays uninitialized.
     */
    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        this.context = context.getApplicationContext();
        this.apiConfiguration = apiConfiguration;
        this.scanConfiguration = scanConfiguration;
    }

    /** Whether the SDK has been built, so that its mobile keys and controller can be used. */
    public synchronized boolean isInitialized() {
        return mobileKeys != null && readerConnectionController != null;
    }

    /** Null until the SDK is initialized. */
    public synchronized MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    /** Null until the SDK is initialized. */
    public synchronized ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
