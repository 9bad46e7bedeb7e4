// Stand-in for the contractor's shared library class com.mutualmobile.androidshared.log.Logger
// (not served by any registry): logs through android.util.Log.
package com.mutualmobile.androidshared.log;

import android.util.Log;

public class Logger {

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
