package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.util.Arrays;
import java.util.concurrent.Executor;

import com.assaabloy.mobilekeys.api.network.NetworkParameters;

import app.codec.ApiClient;
import app.codec.BleReaderConnection;
import app.codec.EventBus;
import app.codec.EndpointInfoLoader;
import app.codec.EventFilterProcessor;
import app.codec.EventReporter;
import app.codec.KeyStore;
import app.codec.MixpanelEventTracker;
import app.codec.MobileKeyManager;
import app.codec.MobileKeyStore;
import app.codec.ReaderNetworkController;
import app.codec.ReaderTaskFactory;
import app.codec.ReflectiveActivity;
import app.codec.SdkInfo;
import app.codec.SecureElementFactory;
import app.codec.SeosSecureElement;
import app.codec.SharedPrefsQueue;
import app.codec.TaskQueue;

/**
 * The SDK's entry: initialize it once with the app's configuration, then use its mobile keys and
 * reader connection controller.
 */
public final class MobileKeysApi {

    /**
     * Eager singleton. It holds nothing until initialize runs, so every getter returns null before
     * then.
     */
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

    /** Socket timeouts of network readers, in milliseconds: connecting, and waiting for a command. */
    private static final NetworkParameters NETWORK_PARAMETERS = new NetworkParameters(5000, 2000);

    /**
     * Builds the SDK (app/codec) from the app's configuration: the reader connection controller
     * (BLE's BleReaderConnection, with NFC's parameters and the network readers' controller), the
     * device store, the analytics tracker, the secure element connection with its SEOS applet, the
     * task queue and the endpoint server's client, the mobile keys over them, and the migrations,
     * which run on the queue.
     */
    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        // A null context throws here. The application context is kept so the singleton does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        this.apiConfiguration = apiConfiguration;
        this.scanConfiguration = scanConfiguration;
        // isInitialized needs both this controller and mobileKeys to be set.
        readerConnectionController = new BleReaderConnection(this.context, scanConfiguration, apiConfiguration.getNfcParameters(),
                new ReaderNetworkController(NETWORK_PARAMETERS, EventBus.getInstance(this.context)));
        MobileKeyStore store = new MobileKeyStore(this.context);
        SdkInfo sdkInfo = new SdkInfo(this.context);
        // The tracker's event parameters carry no custom value. The processors are handed over in
        // this order: filter, then reporter.
        MixpanelEventTracker tracker = new MixpanelEventTracker(this.context, store, sdkInfo, apiConfiguration.getApplicationId(),
                new EventParameters(null), Arrays.asList(new EventFilterProcessor(), new EventReporter(this.context, apiConfiguration.getApplicationId())));
        // Opening the secure element connection takes the tracker, so the tracker must be built
        // first.
        SecureElementConnection connection = new SecureElementFactory(this.context).openConnection(tracker);
        ReflectiveActivity host = new ReflectiveActivity(this.context);
        SeosSecureElement secureElement = new SeosSecureElement(connection, host);
        // Work handed to this executor is posted to the main thread's looper.
        Executor mainThread = new Handler(Looper.getMainLooper())::post;
        TaskQueue queue = new TaskQueue(mainThread);
        MobileKeyManager manager = new MobileKeyManager(secureElement, queue, apiConfiguration, new SharedPrefsQueue(this.context), tracker,
                store, sdkInfo, store, new KeyStore(secureElement), new EndpointInfoLoader(secureElement, store), mainThread, new ApiClient(), host);
        // The manager is registered for connection and preference events only after it is fully
        // built.
        connection.registerListener(manager);
        store.registerPrefsListener(manager);
        // The default reader task is posted on the queue after the manager exists.
        queue.post(new ReaderTaskFactory(this.context, tracker).createDefaultTask());
        // Set last. Under the lock, readers see either null or a fully wired manager. Calling
        // initialize again builds everything anew and replaces it.
        mobileKeys = manager;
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
