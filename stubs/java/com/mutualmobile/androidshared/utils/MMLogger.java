// Stand-in for the contractor's shared library class com.mutualmobile.androidshared.utils.MMLogger
// (not served by any registry): logs through android.util.Log.
package com.mutualmobile.androidshared.utils;

import android.util.Log;

public class MMLogger {

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
