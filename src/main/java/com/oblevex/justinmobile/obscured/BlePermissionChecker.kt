package com.oblevex.justinmobile.obscured

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.oblevex.justinmobile.sdk.exceptions.JustinException

open class BlePermissionChecker(private val context: Context) {

    /**
     * Location permission is required only in legacy mode: fine location from API 29, coarse
     * before that, each missing case with its own error code.
     */
    private fun checkLocationPermission(): JustinException? {
        if (isLegacyBluetooth()) {
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
            if (context.checkCallingOrSelfPermission(
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    JustinException(504)
                } else {
                    JustinException(501)
                }
            }
        }
        return null
    }

    open fun checkBluetoothPermissions(): JustinException? {
        // From API 31 on, scan is checked before connect, so a missing scan permission is reported
        // first. Older versions need both BLUETOOTH and BLUETOOTH_ADMIN, or they return 404.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return JustinException(506)
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return JustinException(507)
            }
        } else if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
            context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
        ) {
            return JustinException(404)
        }
        return null
    }

    /**
     * Checks whether we have to use the Legacy Bluetooth mode or not. In that case
     * it checks for location permission needed for < Android API 31
     *
     * @return true if it is a legacy Bluetooth operation mode
     */
    open fun isLegacyBluetooth(): Boolean {
        // Legacy mode means below API 31, which still has no BLUETOOTH_SCAN or BLUETOOTH_CONNECT
        // permissions.
        return hasBluetoothFeature() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    }

    /**
     * @return true if both [LocationHelper] checks pass
     */
    open fun hasBluetoothFeature(): Boolean {
        return LocationHelper.isTargetSdkAtLeast23(context)
                && LocationHelper.isLocationSupported()
    }

    /**
     * Returns null both when all permissions are granted and when the feature checks fail, so null
     * alone does not mean Bluetooth can be used.
     */
    open fun checkPermissions(): JustinException? {
        // Exit as soon as an invalid condition is found
        return if (hasBluetoothFeature()) {
            // The location check runs first, so a missing location permission hides any missing
            // Bluetooth permission.
            checkLocationPermission() ?: checkBluetoothPermissions()
        } else {
            null
        }
    }
}
