/*
 * Exposes native actions to JavaScript: reading a stored notification payload, entering
 * full-screen mode, opening and closing a chat screen backed by the Smooch library, and toggling
 * its reply input. Native code can push events back through sendEventWithName. No method here
 * rejects a promise, and several swallow exceptions, so JavaScript can see success even when the
 * native step failed. FullScreenThread reads this module's context through reactContextOf.
 */
package com.zalberix.android.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.smooch.core.InitializationStatus;
import io.smooch.core.Smooch;
import io.smooch.core.SmoochConnectionStatus;

/**
 * React Native bridge module exposed to JavaScript as "ZalberixSdk". The most recently constructed
 * instance is kept in a static field so native code outside the bridge can reach it.
 */
public class ZalberixSdkModule extends ReactContextBaseJavaModule  {

  private ReactApplicationContext reactContext;
  private String initialNotification;
  /**
   * Request code sent with the overlay-permission settings intent that FullScreenThread starts.
   */
  public static final int OVERLAY_PERMISSION_REQ_CODE = 1235;
  private static ZalberixSdkModule instance;

  private static final String TAG = "[ZALBERIX_SDK]";


  public ZalberixSdkModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;

    // Each new instance overwrites the static one, so getZalberixSdkInstance returns the newest
    // module, or null before any has been built.
    instance = this;
  }

  public static ZalberixSdkModule getZalberixSdkInstance(){
    return instance;
  }


  @Override
  public String getName() {
    return "ZalberixSdk";
  }


  @ReactMethod
  public void getInitialNotification(Promise promise) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(reactContext);
    String result = prefs.getString("NOTIFICATION_DATA", null);
    if (result != null) {
      // The stored payload is cleared before resolving, so it is delivered once and a second call
      // resolves null; putting null removes the key, and apply writes asynchronously.
      prefs.edit().putString("NOTIFICATION_DATA", null).apply();
      promise.resolve(result);
    } else {
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void goAndroidFullScreen(Promise promise) {
    // The promise is settled later on the UI thread by FullScreenThread, not here.
    FullScreenThread task = new FullScreenThread(this, promise);
    task.start();
  }

  public void sendEventWithName(String eventName, WritableMap msgObj){
    if(TextUtils.isEmpty(eventName) || msgObj == null){
      throw new IllegalArgumentException("eventName and msgObj can't be null");
    }

    // Events are dropped without notice when there is no context or when emitting throws, so
    // callers get no sign of a delivery failure.
    if(reactContext != null){
      try {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, msgObj);
      } catch (Exception ignore) {
      }
    }
  }


  @ReactMethod
  public void openChatWindow(String smoochAppToken, String userId, String smoochJwt, String chatWindowTitle, String  chatWindowLogo, String displayText ,Promise promise) {
    try {

      InitializationStatus status = Smooch.getInitializationStatus();
      SmoochConnectionStatus smoochStatus = Smooch.getSmoochConnectionStatus();

      String strInitializationStatus = "n/a";
      String strSmoochStatus = "n/a";
      if(status!=null){
        strInitializationStatus = status.toString();
      }
      if(smoochStatus != null){
        strSmoochStatus = smoochStatus.toString();
      }


       // True only when Smooch reports initialization SUCCESS and connection CONNECTED and its
       // integration id is non-empty and equals smoochAppToken; a null status keeps the "n/a" text
       // and fails the comparison. With SUCCESS, CONNECTED, integration id abc and token abc the
       // result is true, and token xyz gives false.
       Boolean isSameToken = (status == null && smoochStatus == null)  ||
              !strInitializationStatus.equals(InitializationStatus.SUCCESS.name()) ||
              !strSmoochStatus.equals(SmoochConnectionStatus.CONNECTED.name()) ?
              false : (!TextUtils.isEmpty(Smooch.getSettings().getIntegrationId()) && Smooch.getSettings().getIntegrationId().equals(smoochAppToken));


      Smooch.setFirebaseCloudMessagingToken("nan");
      Intent intent = new Intent();
      // The activity is started by class name, so renaming ZalberixConversationActivity breaks this
      // without a compile error.
      intent.setComponent(new android.content.ComponentName(getReactApplicationContext().getPackageName(), "com.zalberix.android.app.ZalberixConversationActivity"));
      intent.putExtra("SMOOCH_SDK_INITIALIZED", true);
      intent.putExtra("SMOOCH_APP_TOKEN", smoochAppToken);
      // The same token value is sent under both SMOOCH_APP_TOKEN and SMOOCH_APP_ID.
      intent.putExtra("SMOOCH_APP_ID", smoochAppToken);
      intent.putExtra("SMOOCH_JWT", smoochJwt);
      intent.putExtra("USER_ID", userId);
      intent.putExtra("IS_SAME_TOKEN", isSameToken);
      intent.putExtra("CHAT_WINDOW_TITLE", chatWindowTitle);
      intent.putExtra("CHAT_WINDOW_LOGO", chatWindowLogo);
      intent.putExtra("SMOOCH_DISPLAY_TEXT", displayText);
      // Starting an activity from an application context rather than from an activity requires
      // FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      MainApplication.Companion.getApplication().getApplicationContext().startActivity(intent);

    } catch (Exception e) {
    }finally {
        // Resolving in finally means JavaScript gets true even if Smooch or startActivity threw.
        promise.resolve(true);
    }
  }

  @ReactMethod
  public void closeChatWindow(Promise promise) {
    // Only resolves true; no native chat state is changed.
    promise.resolve(true);
  }

  @ReactMethod
  public void enableSmoochReply(){
    try{
      // Exceptions are ignored and there is no promise, so JavaScript cannot tell whether the
      // input was shown.
      Smooch.setConversationInputDisplayed(true);
    }catch(Exception e){
    }
  }

  @ReactMethod
  public void disableSmoochReply(){
    try{
      Smooch.setConversationInputDisplayed(false);
    }catch(Exception e){
    }
  }

  /**
   * Package-private accessor that lets FullScreenThread read the private context.
   */
  static ReactApplicationContext reactContextOf(ZalberixSdkModule module) {
    return module.reactContext;
  }
}
