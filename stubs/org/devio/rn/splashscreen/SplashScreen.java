// Stand-in for react-native-splash-screen. The launch layout that the activity sets stays in view;
// the stand-in draws no dialog over it.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void show(Activity activity) {
    }
}
