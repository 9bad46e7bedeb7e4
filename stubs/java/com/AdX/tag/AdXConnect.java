// Stand-in for the AdX tracking SDK class com.AdX.tag.AdXConnect (not served by any registry):
// records the events in the list "events" and the log instead of sending them. No network.
package com.AdX.tag;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdXConnect {

    /** The events recorded so far, oldest first, for tests to read. */
    public static final List<String> events = new ArrayList<String>();

    private static boolean sendTraffic;
    private static int logLevel;

    public static void getAdXConnectInstance(Context context, boolean sendTrafficNow, int level) {
        sendTraffic = sendTrafficNow;
        logLevel = level;
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
        getAdXConnectEventInstance(context, event, data, currency, "");
    }

    public static synchronized void getAdXConnectEventInstance(Context context, String event, String data,
            String currency, String custom) {
        String record = event + " data=" + data + " currency=" + currency + " custom=" + custom + " traffic=" + sendTraffic;
        events.add(record);
        if (logLevel > 0) Log.d("AdXConnect", record);
    }
}
