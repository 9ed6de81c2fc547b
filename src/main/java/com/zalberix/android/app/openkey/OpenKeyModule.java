/*
 * Bridges the React Native JavaScript layer to the OpenKeyManager SDK. Most @ReactMethod entry
 * points call the SDK singleton and pass this module as the OpenKeyCallBack. They resolve their
 * promise with a placeholder map as soon as that call returns, and the real outcome arrives later
 * through the callback overrides, which emit an OPEN_KEY_EVENT map with type, response and status.
 * A scan runs from handleStartScanning to openDoor to startScanning, which starts
 * OpenKeyForegroundService and arms a 10 second stopper. Either stopScanning or that stopper ends
 * the scan. The key field caches the last availability reported, for deviceHasKeys.
 */
package com.zalberix.android.app.openkey;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.miviza.sdk.OpenKeyManager;
import com.miviza.sdk.api.response.session.SessionResponse;
import com.miviza.sdk.enums.EnvironmentType;
import com.miviza.sdk.interfaces.OpenKeyCallBack;

import java.util.ArrayList;

public class OpenKeyModule extends ReactContextBaseJavaModule implements OpenKeyCallBack {
    /**
     * Set by startScanning and cleared by stopScanning; the stopper reads it, so a timer that
     * fires after a manual stop does nothing.
     */
    private boolean isScanning;
    /**
     * Written by openDoor and read by startScanning as the room passed to
     * OpenKeyManager.startScanning.
     */
    public String roomNumberOpenKey;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced with a new Handler on every startScanning; stopScanning removes the stopper through
     * whichever Handler is current.
     */
    private Handler handler;
    private MethodInvoker mMethodInvoker;
    /**
     * Assigned in the constructor, so getOpenKeyInstance returns the most recently built module,
     * or null before any is built.
     */
    private static OpenKeyModule instance = null;
    private static final String TAG = "[ZALBERIX_OPENKEY]";
    private static final String OPEN_KEY_EVENT = "OPEN_KEY_EVENT";
    private ReactApplicationContext reactContext;
    /**
     * Request code attached to the location permission request in openDoor.
     */
    private static final int MY_LOCATION_PERMISSIONS_REQUEST = 999;
    /**
     * Last isAvailable value from isKeyAvailable; false until that callback first runs.
     */
    public boolean key = false;
    public Application mApp;
    /**
     * Registered in the constructor; it only logs the request code of each activity result.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            Log.d(TAG, "onActivityResult: "+requestCode);
        }
    };
    public static OpenKeyModule getOpenKeyInstance() {
        return instance;
    }
    public OpenKeyModule(ReactApplicationContext reactContext, Application application, MethodInvoker methodInvoker) {
        super(reactContext);
        this.mMethodInvoker = methodInvoker;
        this.reactContext = reactContext;
        this.mApp = application;
        instance = this;
        reactContext.addActivityEventListener(mActivityEventListener);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public String getName() {
        // The name JavaScript uses to look this module up in NativeModules.
        return "OpenKey";
    }

    @Override
    public void isKeyAvailable(boolean isAvailable,String message) {
        Log.d(TAG, "isKeyAvailable: "+message);
        key = isAvailable;
        WritableMap params = Arguments.createMap();
        params.putString("type", "OPEN_KEY_FETCH_RESPONSE");
        params.putString("response", message);
        params.putBoolean("status", isAvailable);
        sendEventWithName(OPEN_KEY_EVENT, params);
    }

    @Override
    public void initializationFailure(String message) {
        Log.d(TAG, "initializationFailure: "+message);
        WritableMap params = Arguments.createMap();
        params.putString("type", "OPEN_KEY_INIT_RESPONSE");
        params.putString("response", message);
        params.putBoolean("status", false);
        sendEventWithName(OPEN_KEY_EVENT, params);
    }

    @Override
    public void initializationSuccess() {
            WritableMap params = Arguments.createMap();
            params.putString("type", "OPEN_KEY_INIT_RESPONSE");
            params.putString("response", "initializationSuccess");
            params.putBoolean("status", true);
        sendEventWithName(OPEN_KEY_EVENT, params);
    }

    @Override
    public void fetchDrkSubModules(ArrayList<String> drkSubModule) {
            Log.d(TAG, "fetchDrkSubModules: "+drkSubModule.toString());
    }

    @Override
    public void stopScan(boolean isSuccessful, String message) {
        Log.d(TAG, "stopScan: "+message);
        WritableMap params = Arguments.createMap();
        params.putString("type", "OPEN_KEY_STOP_SCANNING");
        params.putString("response", message);
        params.putBoolean("status", isSuccessful);
        sendEventWithName(OPEN_KEY_EVENT, params);
    }

    @Override
    public void sessionResponse(SessionResponse sessionResponse) {
        Log.d(TAG, "sessionResponse: "+sessionResponse.toString());
        WritableMap params = Arguments.createMap();
        params.putString("type", "OPEN_KEY_AUTH_RESPONSE");
        params.putString("response", sessionResponse.toString());
        params.putBoolean("status", true);
        sendEventWithName(OPEN_KEY_EVENT, params);
    }

    @Override
    public void sessionFailure(String errorMessage, String errorCode) {
        Log.d(TAG, "sessionFailure: "+errorMessage+" |-| "+errorCode);
            WritableMap params = Arguments.createMap();
            params.putString("type", "OPEN_KEY_AUTH_RESPONSE");
            params.putString("response", errorMessage);
            params.putBoolean("status", false);
        sendEventWithName(OPEN_KEY_EVENT, params);
    }

    @Override
    public void getOKCandOkModuleMobileKeysResponse(ArrayList<String> OKCandOkModuleMobileKeysResponse, Boolean isKeyAvailable) {
            Log.d(TAG, "getOKCMobileKeysResponse: "+OKCandOkModuleMobileKeysResponse.toString());
    }

    @ReactMethod
    public void deviceHasKeys(Promise promise) {
        try {
            promise.resolve(key);
        } catch (Exception ex) {
             Log.d(TAG, "###### " + ex);
        }
    }

    @ReactMethod
    public void handleGetKey(Promise promise) {
        try {
            OpenKeyManager.getInstance().getKey(this);
            WritableMap params = Arguments.createMap();
            params.putString("Fetching key","Fetching key");
            promise.resolve(params);
        } catch (Exception  ex) {
            promise.reject("-1",  ex.getMessage() );
            WritableMap params = Arguments.createMap();
            params.putString("type", "HANDLE_GETKEY_FAILED");
            sendEventWithName(OPEN_KEY_EVENT, params);
        }
    }

    @ReactMethod
    public void handleInitOpenKey(Promise promise) {
        try {
            OpenKeyManager.getInstance().initialize(this);
            WritableMap params = Arguments.createMap();
            params.putString("Initializing","Initializing");
            promise.resolve(params);
        } catch (Exception  ex) {
            promise.reject("-1",  ex.getMessage() );
            WritableMap params = Arguments.createMap();
            params.putString("type", "HANDLE_INITIALIZE_FAILED");
            sendEventWithName(OPEN_KEY_EVENT, params);
        }
    }

    @ReactMethod
    public void handleAuthOpenKey(String apiKey, String accessToken, String isDev, Promise promise) {
        try {
            boolean isDev_ = !isDev.equals("DEV");
            Log.d(TAG, "handleAuthOpenKey uuid: "+apiKey);
            Log.d(TAG, "handleAuthOpenKey token received");
            Log.d(TAG, "handleAuthOpenKey dev: "+isDev);
            Log.d(TAG, "handleAuthOpenKey isDev: "+isDev_);
            // When mApp is null the promise still resolves, with an error map, so JavaScript must
            // watch for the HANDLE_AUTHENTICATE_FAILED event to detect it.
            if(mApp != null) {
                // init with the Application and apiKey runs before authenticate in the same call;
                // the session result arrives as an OPEN_KEY_AUTH_RESPONSE event.
                OpenKeyManager.getInstance().init(mApp, apiKey);
                OpenKeyManager.getInstance().authenticate(accessToken, this, EnvironmentType.valueOf(isDev));
                WritableMap params = Arguments.createMap();
                params.putString("Authenticating","Authenticating");
                promise.resolve(params);
            } else {
                WritableMap params = Arguments.createMap();
                params.putString("Authenticating Error","Authenticating Error");
                promise.resolve(params);
                WritableMap params2 = Arguments.createMap();
                params2.putString("type", "HANDLE_AUTHENTICATE_FAILED");
                sendEventWithName(OPEN_KEY_EVENT, params2);
            }
        } catch (Exception  ex) {
            Log.d(TAG, "handleAuthOpenKey error: "+ex);
            promise.reject("-1",  ex.getMessage());
        }
    }


    @ReactMethod
    public void handleStartScanning(String data, Promise promise) {
        try {
            Log.d(TAG, "handleStartScanning: "+data);
            openDoor(data);
            WritableMap params = Arguments.createMap();
            params.putString("type", "OPEN_KEY_START_SCANNING");
            params.putString("response", "Scanning");
            params.putBoolean("status", true);
            sendEventWithName(OPEN_KEY_EVENT, params);
            WritableMap params2 = Arguments.createMap();
            params2.putString("Scanning","Scanning");
            promise.resolve(params2);
        } catch (Exception  ex) {
            promise.reject("-1",  ex.getMessage() );
        }
    }

    @ReactMethod
    public void handleStopScanning(Promise promise) {
        try {
            // Emits no event itself; OPEN_KEY_STOP_SCANNING reaches JavaScript only from the
            // stopScan callback.
            stopScanning();
            WritableMap merchantResponse = Arguments.createMap();
            merchantResponse.putString("Stop Scanning","Stop Scanning");
            promise.resolve(merchantResponse);
        } catch (Exception  ex) {
            promise.reject("-1",  ex.getMessage() );
        }
    }

    /**
     * Posted 10000 ms after startScanning; checking isScanning makes it a no-op when the scan was
     * already stopped.
     */
    Runnable stopper = new Runnable() {
        @Override
        public void run() {
            if (isScanning) stopScanning();
        }
    };

    /**
     * Has three outcomes: it requests coarse location and returns if that permission is missing;
     * it asks the user to turn Bluetooth on if the adapter is off; otherwise it starts scanning.
     * Only the last outcome scans, and nothing here resumes the scan after the user answers.
     */
    public void openDoor(String roomNumber) {
        roomNumberOpenKey = roomNumber;
        int permission = ContextCompat.checkSelfPermission(reactContext.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_LOCATION_PERMISSIONS_REQUEST);
        } else {
            if (mBluetoothAdapter.isEnabled()) {
            startScanning();
            } else {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context
                // that is not an activity.
                reactContext.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an empty name or a null map before reaching the try
     * block. Any failure while emitting, such as the JS module not being ready, is swallowed, so
     * an event can be lost without notice.
     */
    public void sendEventWithName(String eventName, WritableMap msgObj) {
        if (TextUtils.isEmpty(eventName) || msgObj == null) {
            throw new IllegalArgumentException("eventName and msgObj can't be null");
        }
        if (reactContext != null) {
            try {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, msgObj);
            } catch (Exception e) {
                //ignore
            }
        }
    }

     /**
      * Sets the flag and arms the timer before starting the service and the SDK scan. The service
      * calls startForeground in onStartCommand, which the system requires after
      * startForegroundService.
      */
     public void startScanning() {
        isScanning = true;
        // Stop scanning automatically after 10 seconds
        handler = new Handler();
        handler.postDelayed(stopper, 10000);
        Log.d(TAG, "startScanning: Scanning... "+roomNumberOpenKey);
         Intent serviceIntent = new Intent(reactContext, OpenKeyForegroundService.class);
         reactContext.startForegroundService(serviceIntent);
         OpenKeyManager.getInstance().startScanning(this, roomNumberOpenKey);
    }

    /**
     * Clears the flag, cancels the pending stopper and stops OpenKeyForegroundService, which
     * removes its ongoing notification. It calls nothing on OpenKeyManager.
     */
    public void stopScanning() {
        isScanning = false;
        if (handler != null) handler.removeCallbacks(stopper);
        Intent serviceIntent = new Intent(reactContext, OpenKeyForegroundService.class);
        reactContext.stopService(serviceIntent);
    }


    /**
     * Declares no methods; OpenKeyPackage passes an instance through to the constructor, which
     * stores it in mMethodInvoker.
     */
    public interface MethodInvoker {

    }
}
