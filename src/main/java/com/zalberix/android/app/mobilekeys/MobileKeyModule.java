/*
 * React Native bridge module, exposed to JavaScript as "MobileKeys", that drives the mobile keys
 * SDK: endpoint setup, update, unregister and key deactivation, BLE scanning, and Bluetooth
 * checks. Each endpoint call records its name in handleMobileKeys, and the SDK's completed or
 * failed callback maps that name to an endPointStatus sent as a MOBILE_KEY_EVENT. The key list is
 * filled only when an update completes, and the scanning and key-count methods read it. SDK
 * objects are fetched on the UI thread some time after construction, so they are null until then.
 * Reader callbacks vibrate and report DOOR_OPENED, or decode a status payload into KEY_EXPIRED or
 * KEY_INVALID.
 */
package com.zalberix.android.app.mobilekeys;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.bumptech.glide.manager.LifecycleListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zalberix.android.app.MainApplication;
import com.zalberix.android.app.mobilekeys.PayloadHelper.DetailedDidNotUnlockReason;
import com.zalberix.android.app.mobilekeys.PayloadHelper.DetailedUnlockReason;
import com.zalberix.android.app.mobilekeys.PayloadHelper.PayloadParser;

import java.util.List;

public class MobileKeyModule extends ReactContextBaseJavaModule implements ReaderConnectionListener, MobileKeysCallback, MobileKeysApiFacade, ClosestLockTrigger.LockEventListener, LifecycleListener
{


    /**
     * Stays null until an updateEndpoint completes; it then holds the result of listMobileKeys,
     * which may be empty.
     */
    private List<MobileKey> key = null;

    private static final String TAG = MobileKeyModule.class.getCanonicalName();

    private Application mApp;
    public ReactApplicationContext reactContext;
    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;
    private ScanConfiguration scanConfiguration;
    private ReaderConnectionCallback readerConnectionCallback;
    private MobileKeysApiFacade mobileKeysApiFacade = this;
    private MobileKeysApiFactory mobileKeysApiFactory;
    /**
     * Set by each constructor call, so the most recently built module wins;
     * getMobileKeyModuleInstance returns null before any module exists.
     */
    private static MobileKeyModule instance;
    /**
     * One trigger object shared by startClosestLockTrigger, stopClosestLockTrigger, onStart and
     * onStop, so remove finds the same instance that add inserted.
     */
    private ClosestLockTrigger closestLockTrigger = new ClosestLockTrigger(this);


    /**
     * Uses the SDK singleton's controller, not the cached field. HCE is enabled before foreground
     * scanning starts, and each call builds a fresh notification, which also registers its channel
     * again.
     */
    private void startScanning()
    {
        ReaderConnectionController readerConnectionController = MobileKeysApi.getInstance().getReaderConnectionController();
        readerConnectionController.enableHce();
        Notification foregroundNotification = ForegroundNotificationHelper.buildForegroundNotification(mApp.getApplicationContext());
        readerConnectionController.startForegroundScanning(foregroundNotification);
    }

    private void stopScanning()
    {
        ReaderConnectionController readerConnectionController = MobileKeysApi.getInstance().getReaderConnectionController();
        readerConnectionController.stopScanning();
    }

    /**
     * startUp returns at once; mobileKeys, the factory, the controller and scanConfiguration are
     * filled later on the UI thread.
     */
    public MobileKeyModule(ReactApplicationContext reactContext, Application mApp)
    {

        super(reactContext);
        this.reactContext = reactContext;
        instance = this;
        this.mApp = mApp;
        startUp();

    }

    public static MobileKeyModule getMobileKeyModuleInstance()
    {
        return instance;
    }

    /**
     * Set just before each SDK endpoint call so the transaction callbacks know which operation
     * finished. A value matching no case, such as deactivateMobileKey, leaves the event map empty,
     * but the event is still sent.
     */
    private String handleMobileKeys;

    @ReactMethod
    public void unregisterMobileKey()
    {
        try
        {
            handleMobileKeys = "unregisterMobileKey";
            // Passing this makes handleMobileKeysTransactionCompleted or Failed report the result.
            // If the call throws, for instance before initialisation, the exception is caught and
            // no event is sent.
            getMobileKeys().unregisterEndpoint(this);
        } catch (Exception e)
        {
            new StringBuilder().append("###### ").append(e);
        }
    }

    @ReactMethod
    public void mobileKeySetup(String code)
    {
        try
        {
            handleMobileKeys = "mobileKeySetup";
            // The code string goes unchanged to endpointSetup with a default configuration;
            // success reports REGISTERED and failure FAILED_REGISTER.
            getMobileKeys().endpointSetup(this, code, new EndpointSetupConfiguration.Builder().build());
        } catch (Exception e)
        {
            new StringBuilder().append("###### ").append(e);
        }
    }

    @ReactMethod
    public void startScanningBlu()
    {
        // Checks only for null, so a loaded but empty key list still starts scanning; before any
        // update completes it stops scanning instead.
        if (key != null)
        {
            startScanning();
        } else
        {
            stopScanning();
        }
    }

    @ReactMethod
    public void stopScanningBlu()
    {
        stopScanning();
    }

    @ReactMethod
    public void updateEndpoint()
    {
        try
        {
            handleMobileKeys = "updateEndpoint";
            getMobileKeys().endpointUpdate(this);
        } catch (Exception e)
        {
            new StringBuilder().append("###### ").append(e);
        }
    }

    @ReactMethod
    public void deactivateMobileKey()
    {
        try
        {
            handleMobileKeys = "deactivateMobileKey";

            // Throws NullPointerException when no update has loaded keys; the catch absorbs it. An
            // exception on one key ends the loop, so later keys are left active.
            for (int i = 0; i < key.size(); i++)
            {
                getMobileKeys().deactivateKey(key.get(i));
            }

        } catch (Exception e)
        {
            new StringBuilder().append("###### ").append(e);
        }
    }

    @ReactMethod
    public void deviceHasBluetoothTurnedOn(Promise promise)
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter. The promise resolves false both for
        // that and for a disabled adapter, and is never rejected.
        if (bluetoothAdapter == null)
        {
            promise.resolve(false);
            // Bluetooth no
        } else if (!bluetoothAdapter.isEnabled())
        {
            promise.resolve(false);
            // Bluetooth no
        } else
        {
            promise.resolve(true);
            //Buetooth yes
        }

    }

    @ReactMethod
    public void deviceHasKeys(Promise promise)
    {
        try
        {
            // Resolves true only for a loaded, non-empty list. Example: after an update returns 2
            // keys it resolves true; before any update it resolves false.
            if (key != null)
            {
                if (key.size() > 0)
                {
                    promise.resolve(true);
                } else
                {
                    promise.resolve(false);
                }
            } else
            {
                promise.resolve(false);
            }

        } catch (Exception e)
        {
            new StringBuilder().append("###### ").append(e);
        }
    }

    /**
     * Blocking synchronous, so JavaScript gets the boolean directly; any exception, including one
     * raised before initialisation, yields false.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isMobileKeysInitialized()
    {
        try
        {
            return isEndpointSetUpComplete();
        } catch (Exception e)
        {
            return false;
        }
    }

    @ReactMethod
    public void openBluetoothSettings()
    {

        Activity currentActivity = getCurrentActivity();

        // Without a foreground activity the request is dropped silently; JavaScript gets no result
        // either way.
        if (null == currentActivity)
        {

            return;
        }

        try
        {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            currentActivity.startActivity(intent);
        } catch (Exception ignored)
        {

        }
    }

    @ReactMethod
    public void startClosestLockTrigger(Integer code)
    {
        // Changes the shared scanConfiguration held by the application object, so it needs
        // initialisation to have finished or it throws NullPointerException.
        scanConfiguration.setLockServiceCodes(code);
        scanConfiguration.setScanMode(ScanMode.OPTIMIZE_PERFORMANCE);
        scanConfiguration.setRssiSensitivity(RssiSensitivity.HIGH);
        scanConfiguration.getRootOpeningTrigger().add(closestLockTrigger);

        // Each call creates a new callback and keeps only that reference. Registering this module
        // routes reader events to the onReaderConnection methods below.
        readerConnectionCallback = new ReaderConnectionCallback(mApp.getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {

            readerConnectionCallback.registerReceiver(this);

        } else
        {

            readerConnectionCallback.registerReceiver(this);
        }
    }


    @ReactMethod
    public void stopClosestLockTrigger()
    {

        // Removes only the trigger; the service codes, scan mode and RSSI sensitivity set by
        // startClosestLockTrigger stay on scanConfiguration.
        scanConfiguration.getRootOpeningTrigger().remove(closestLockTrigger);

        // Unregisters the callback object that startClosestLockTrigger registered.
        if (readerConnectionCallback != null)
        {
            readerConnectionCallback.unregisterReceiver();
        }
    }


    @ReactMethod
    public void isSetupComplete(Promise promise)
    {
        // Promise form of isMobileKeysInitialized; isEndpointSetUpComplete catches its own SDK
        // errors, so this resolves false rather than rejecting.
        promise.resolve(isEndpointSetUpComplete());
    }

    public void startUp()
    {
        // The background thread only posts to the UI thread, so initializeModules runs there after
        // the constructor has returned.
        new Thread()
        {
            @Override
            public void run()
            {
                synchronized (this)
                {
                    UiThreadUtil.runOnUiThread(() ->
                    {
                        initializeModules();
                    });
                }
            }

            private void initializeModules()
            {
                MainApplication.Companion.getSmoochAppId();
                // The application object provides the mobile keys API
                mobileKeysApiFactory = (MobileKeysApiFactory) mApp.getApplicationContext();
                // The factory is assigned first because the three getters below, and
                // getMobileKeys, read from it.
                mobileKeys = mobileKeysApiFactory.getMobileKeys();
                readerConnectionController = mobileKeysApiFactory.getReaderConnectionController();

                scanConfiguration = mobileKeysApiFactory.getScanConfiguration();

            }
        }.start();
    }

    @NonNull
    @Override
    public String getName()
    {
        // JavaScript reaches this module through NativeModules under this name.
        return "MobileKeys";
    }


    @Override
    public void onDestroy()
    {

    }




    public boolean onEndpointSetUpComplete()
    {
        return false;
    }

    public void endpointNotPersonalized()
    {

    }

    public void onStartUpComplete()
    {

    }


    public void sendEventWithName(String eventName, WritableMap msgObj)
    {
        // Every call in this class passes the MOBILE_KEY_EVENT constant and a freshly created map,
        // so this check does not trigger for them.
        if ((TextUtils.isEmpty(eventName)) || (msgObj == null))
        {
            throw new IllegalArgumentException("eventName and msgObj can't be null");
        }

        if (reactContext != null)
        {
            try
            {
                // Errors while emitting are swallowed, so a missing JavaScript listener or
                // torn-down bridge loses the event without affecting the SDK callback.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, msgObj);
            } catch (Exception e)
            {
            }
        }
    }

    public boolean isEndpointSetUpComplete()
    {
        try
        {
            // Returns false before initialisation and when the SDK throws MobileKeysException.
            if (mobileKeys != null)
            {
                return mobileKeys.isEndpointSetupComplete();
            }

        } catch (MobileKeysException | NullPointerException ignored)
        {
        }

        return false;
    }

    @Override
    public void handleMobileKeysTransactionCompleted()
    {
        WritableMap map = Arguments.createMap();
        // Example: an update finishing with 2 keys sends {endPointStatus: UPDATED, totalKey: 2}
        // and starts scanning; with 0 keys it sends totalKey 0 and stops scanning.
        switch (handleMobileKeys)
        {
            case "unregisterMobileKey":
                map.putString("endPointStatus", "TERMINATED");

                break;
            case "mobileKeySetup":
                map.putString("endPointStatus", "REGISTERED");

                break;
            case "updateEndpoint":
                try
                {
                    // Assigned before the size is read; if listMobileKeys throws, key keeps its
                    // previous value and the event goes out with an empty map.
                    key = getMobileKeys().listMobileKeys();
                    int totalKey = key.size();
                    map.putString("endPointStatus", "UPDATED");
                    map.putInt("totalKey", totalKey);

                    if (key.isEmpty())
                    {
                        stopScanning();
                    } else
                    {
                        startScanning();
                    }
                } catch (MobileKeysException ignored)
                {
                }
                break;
        }

        sendEventWithName(MOBILE_KEY_EVENT, map);


    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException exception)
    {
        new StringBuilder().append("###### Endpoint setup failed: ").append(exception.getErrorCode());
        WritableMap map = Arguments.createMap();
        switch (handleMobileKeys)
        {
            case "unregisterMobileKey":
                // A failed unregister reports TERMINATED, the same status as a successful one.
                map.putString("endPointStatus", "TERMINATED");

                break;
            case "mobileKeySetup":

                map.putString("endPointStatus", "FAILED_REGISTER");

                break;
            case "updateEndpoint":
                map.putString("endPointStatus", "FAILED_UPDATE_ENDPOINT");

                break;
        }


        sendEventWithName(MOBILE_KEY_EVENT, map);

    }

    @Override
    public MobileKeys getMobileKeys()
    {
        // Reads through the factory on every call rather than using the mobileKeys field, so it
        // throws NullPointerException until initialisation sets the factory; callers catch that.
        return mobileKeysApiFactory.getMobileKeys();
    }

    @Override
    public ReaderConnectionController getReaderConnectionController()
    {
        return readerConnectionController;
    }

    @Override
    public ScanConfiguration getScanConfiguration()
    {
        return scanConfiguration;
    }

    /**
     * mobileKeysApiFacade refers to this module, so this call and onStop use scanConfiguration,
     * which stays null until initialisation has run.
     */
    @Override
    public void onStart()
    {
        mobileKeysApiFacade.getScanConfiguration().getRootOpeningTrigger().add(closestLockTrigger);
    }

    @Override
    public void onStop()
    {
        mobileKeysApiFacade.getScanConfiguration().getRootOpeningTrigger().remove(closestLockTrigger);
    }


    private static final String MOBILE_KEY_EVENT = "MOBILE_KEY_EVENT";

    @Override
    public void onLockInRange(boolean inRange)
    {
    }

    public void useVibrator()
    {
        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);

        // One 500 ms pulse at default amplitude; VibrationEffect needs API level 26 or higher.
        long milliseconds = 500;

        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
    }


    @Override
    public void onReaderConnectionOpened(
            @NonNull Reader reader,
            @NonNull OpeningType openingType)
    {
        // Vibrates before the DOOR_OPENED event is sent, so the user feels the unlock even if
        // JavaScript is not listening.
        useVibrator();

        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("endPointStatus", "DOOR_OPENED");

        sendEventWithName(MOBILE_KEY_EVENT, writableMap);
    }

    @Override
    public void onReaderConnectionFailed(
            @NonNull Reader reader,
            @NonNull OpeningType openingType,
            @NonNull OpeningStatus openingStatus)
    {
    }

    @Override
    public void onReaderConnectionClosed(
            @NonNull Reader reader,
            @NonNull OpeningResult openingResult)
    {
        WritableMap writableMap = Arguments.createMap();

        byte[] statusPayload = openingResult.getStatusPayload();
        // Without a payload no event is sent. A payload with the standard flag is parsed as an
        // unlock reason and only logged; only the other branch notifies JavaScript.
        if (PayloadParser.hasPayload(statusPayload))
        {
            if (PayloadParser.hasStandardFlag(statusPayload))
            {
                DetailedUnlockReason unlockReason = PayloadParser
                        .parseStatus(statusPayload);
                new StringBuilder().append("onReaderConnectionClosed DetailedUnlockReason :     ").append(unlockReason.toString());

            } else
            {
                DetailedDidNotUnlockReason didNotUnlockReason = PayloadParser
                        .parseKind(statusPayload);

                new StringBuilder().append("onReaderConnectionClosed DetailedDidNotUnlockReason :     ").append(didNotUnlockReason.toString());

                // Matches the reason by its string form: exactly "CardHasExpired" maps to
                // KEY_EXPIRED, and every other reason maps to KEY_INVALID.
                if (didNotUnlockReason.toString().equals("CardHasExpired"))
                {
                    writableMap.putString("endPointStatus", "KEY_EXPIRED");
                } else
                {
                    writableMap.putString("endPointStatus", "KEY_INVALID");
                }

                sendEventWithName(MOBILE_KEY_EVENT, writableMap);


            }
        }

        new StringBuilder().append("onReaderConnectionClosed : ").append(openingResult.getOpeningStatus());
    }

}
