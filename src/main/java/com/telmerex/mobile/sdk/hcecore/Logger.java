/*
 * Static wrappers that write the library's info and error lines to Android's Log.
 */
package com.telmerex.mobile.sdk.hcecore;

import android.util.Log;

/**
 * The HCE library's log, on Android's.
 */
public final class Logger {

    private Logger() {
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, Throwable error) {
        // String.valueOf turns a missing message into "null".
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }
}
