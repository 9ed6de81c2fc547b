package com.oblevex.justinmobile.obscured

import android.content.Context
import android.location.LocationManager
import android.os.Build

/**
 * Whether runtime permissions apply: the app targets API 23 or later and runs on it.
 */
object LocationHelper {
    /**
     * Reads the app's declared target, not the device's level; runtime permissions need this and
     * isLocationSupported.
     */
    fun isTargetSdkAtLeast23(context: Context) = context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M

    /**
     * True on API 23 and later, whatever the app targets.
     */
    fun isLocationSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}

object LocationUtils {
    /** Legacy Bluetooth scans find nothing while location (GPS) is off. */
    fun isGpsEnabled(context: Context) =
        context.getSystemService(LocationManager::class.java)?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
}
