/*
 * Sends formatted messages to Log. On the first call it sets whether messages are echoed to the
 * system log, based on development mode.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.ui.PPConfig;

public class PPLog {
    private static boolean initialised = false;

    public static void Log(String message, Object ... args) {
        try {
            if (!initialised) {
                initialised = true;
                Log.echoToSystemLogs(PPConfig.isDevelopmentMode());
            }
            Log.log(message, args);
        }
        catch (Exception e) {
            // If logging itself throws, a warning is written with the exception text and the
            // unformatted message.
            android.util.Log.w("PugpigProducts", StringUtils.machineFormat("Log exception: %s : %s", e.getLocalizedMessage(), message));
        }
    }
}
