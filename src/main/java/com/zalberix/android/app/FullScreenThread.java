/*
 * Puts the current activity into sticky immersive full-screen mode for a JavaScript promise. The
 * module starts this thread, and the thread posts enterFullScreen to the UI thread, where window
 * flags are changed. If drawing overlays is not permitted, the system overlay-permission screen is
 * opened instead. Otherwise the flags are applied, a FullScreenVisibilityListener is attached to
 * reapply them, and the promise resolves true.
 */
package com.zalberix.android.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.UiThreadUtil;

class FullScreenThread extends Thread {

  private Activity activity;
  final ZalberixSdkModule module;
  final Promise promise;

    FullScreenThread(ZalberixSdkModule module, Promise promise){
        this.module = module;
        this.promise = promise;

        // The activity is captured once, when the thread is built, and may be null; both branches
        // below then resolve false.
        activity = module.getCurrentActivity();
    }

    private void enterFullScreen(final Promise promise){
      if(!Settings.canDrawOverlays(ZalberixSdkModule.reactContextOf(module).getApplicationContext())) {
        if (activity == null) {
          promise.resolve(false);
          return;
        }
        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(myIntent, ZalberixSdkModule.OVERLAY_PERMISSION_REQ_CODE);

      } else{

        if (activity == null) {
          promise.resolve(false);
          return;
        }
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
          | View.SYSTEM_UI_FLAG_FULLSCREEN;

        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        final View decorView = activity.getWindow().getDecorView();
        // The listener gets the same flags so it can restore exactly this state.
        decorView.setOnSystemUiVisibilityChangeListener(new FullScreenVisibilityListener(FullScreenThread.this, decorView, flags));

        promise.resolve(true);
      }
    }

    @Override
    public void run() {
      synchronized (FullScreenThread.this) {
        UiThreadUtil.runOnUiThread(() -> enterFullScreen(promise));
      }
    }
}
