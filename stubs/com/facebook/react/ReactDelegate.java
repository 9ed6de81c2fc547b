// Stand-in for React Native's ReactDelegate: loading the app makes the host's context and modules and
// starts the instance manager's initial context; there is no JavaScript bundle to run and no root
// view to draw.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactDelegate {
    private final ReactNativeHost reactNativeHost;

    public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, String appKey,
                         Bundle launchOptions, boolean fabricEnabled) {
        this.reactNativeHost = reactNativeHost;
    }

    public void loadApp() {
        reactNativeHost.getReactInstanceManager().createReactContextInBackground();
    }

    /**
     * Drops the intent. React Native passes it on to the instance manager.
     */
    public void onNewIntent(Intent intent) {
    }
}
