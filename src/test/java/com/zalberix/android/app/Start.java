/*
 * Prints, rather than asserts, a picture of the app's start-up: the application class and name,
 * MainActivity's component and orientation, its view tree, and the native modules the React host
 * made. It then calls initMobileKeys and reports either success or one frame of the failure,
 * preferring a frame from a class under app.codec.
 */
package com.zalberix.android.app;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): MainApplication from the manifest, then MainActivity created and
 * resumed in Robolectric; prints what the activity shows and the modules its packages make, then
 * calls MainApplication.initMobileKeys() and prints whether the mobile keys SDK started.
 * MainActivity is never destroyed here: unless it is finishing, its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // Built before the activity, so the modules exist and the mobile-keys start-up failure is
        // absorbed inside TheApp.host rather than during setup.
        TheApp.host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Application: " + application.getClass().getName()
                + " (" + application.getString(com.anantara.android.app.R.string.app_name) + ")");
        System.out.println("Activity: " + activity.getClass().getName() + ", component "
                + activity.getMainComponentName() + ", orientation " + activity.getRequestedOrientation());
        System.out.println("It shows:");
        print(activity.findViewById(android.R.id.content), "  ");
        System.out.println("Modules made by the packages of MainApplication:");
        for (NativeModule module : application.getReactNativeHost().getReactInstanceManager().getNativeModules()) {
            System.out.println("  " + module.getName() + " (" + module.getClass().getName() + ")");
        }
        try {
            // Throwable is caught, errors included, so the test still passes and prints the cause.
            MainApplication.Companion.initMobileKeys();
            System.out.println("MobileKeys: SDK initialised");
        } catch (Throwable stopped) {
            // Defaults to the top frame. The loop replaces it with the first frame from a class
            // under app.codec, when there is one, to show where in that package the call stopped.
            StackTraceElement at = stopped.getStackTrace()[0];
            for (StackTraceElement frame : stopped.getStackTrace()) {
                if (frame.getClassName().startsWith("app.codec.")) {
                    at = frame;
                    break;
                }
            }
            System.out.println("MobileKeys: initMobileKeys() does not initialise the SDK: MobileKeysApi.initialize stops at "
                    + at + " with " + stopped + " (Class.forName of a hidden class name), so initMobileKeys stays out of"
                    + " MainApplication.onCreate and MobileKeyModule's start-up finds no SDK");
        }
    }

    /**
     * Prints one line per view, depth-first, indenting two more spaces per level. Each line shows
     * the simple class name, the id's resource entry name, a solid background as eight hex digits
     * with alpha first, and a TextView's text.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // Ids set in code have no resource entry, so the lookup can throw NotFoundException;
            // the name is then left off the line.
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        if (view.getBackground() instanceof ColorDrawable) {
            line += String.format(" background #%08X", ((ColorDrawable) view.getBackground()).getColor());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
