// Stand-in for novoda's httpservice library class com.novoda.lib.httpservice.utils.Log (public
// library, not served by any registry): logs under the tag "httpservice" through android.util.Log.
package com.novoda.lib.httpservice.utils;

public class Log {

    private static final String TAG = "httpservice";

    public static boolean verboseLoggingEnabled() {
        return DebugLogConfig.enabled || android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
    }

    public static boolean errorLoggingEnabled() {
        return true;
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void e(String message, Throwable t) {
        android.util.Log.e(TAG, message, t);
    }
}
