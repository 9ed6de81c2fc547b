/*
 * Reads and changes a component's enabled state through PackageManager, and checks through
 * ActivityManager whether a service of this package runs. Every method is static and works on the
 * caller's Context; the private constructor stops instances.
 */
package com.assaabloy.mobilekeys.api.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Enables, disables and looks up the SDK's Android components.
 */
public final class AndroidComponentUtil {

    private AndroidComponentUtil() {
    }

    /** Enabled by the app's setting, or by its manifest when the setting is the default. */
    public static boolean isComponentEnabled(Context context, Class<?> component) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName name = new ComponentName(context, component);
        int setting = packageManager.getComponentEnabledSetting(name);
        // The default state means no runtime override, so the manifest's flag decides;
        // MATCH_DISABLED_COMPONENTS lets a disabled service be found.
        if (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            try {
                return packageManager.getServiceInfo(name, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        // Explicit enabled gives true; any disabled state gives false.
        return setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * getRunningServices is deprecated; since Android O it lists only the caller's own services.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // Matching the package too keeps a same-named service of another app from counting.
            if (service.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void toggleComponent(Context context, Class<?> component, boolean enabled) {
        // DONT_KILL_APP keeps the app's process running while the new state takes effect.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
