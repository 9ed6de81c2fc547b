// Stand-in for React Native's ReactActivityDelegate: it loads the app's component when the activity
// is created and makes the activity the host's current one when it resumes.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    void onCreate() {
        if (mainComponentName != null) {
            new ReactDelegate(activity, getReactNativeHost(), mainComponentName, null, false).loadApp();
        }
    }

    void onResume() {
        getReactNativeHost().getReactInstanceManager().onHostResume(activity);
    }
}
