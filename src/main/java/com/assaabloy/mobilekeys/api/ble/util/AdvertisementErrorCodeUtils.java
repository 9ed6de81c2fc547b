/*
 * Maps Android advertising failure codes to readable names for logging.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.le.AdvertiseCallback;

public final class AdvertisementErrorCodeUtils {

    private AdvertisementErrorCodeUtils() {
    }

    /** The name of an AdvertiseCallback failure code, for logs. */
    public static String asString(int errorCode) {
        switch (errorCode) {
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE: return "ADVERTISE_FAILED_DATA_TOO_LARGE";
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS: return "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED: return "ADVERTISE_FAILED_ALREADY_STARTED";
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR: return "ADVERTISE_FAILED_INTERNAL_ERROR";
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED: return "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
            // Any code not listed still gives a string carrying the raw number, so every input
            // yields a log message.
            default: return "advertise error " + errorCode;
        }
    }
}
