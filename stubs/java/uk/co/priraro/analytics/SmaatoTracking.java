// Stand-in for the app's download (install) tracking call to Smaato's ad server, whose SDK is not
// served: on the first start after installing it records, once, that the download was reported
// (time in the shared preferences "smaato_tracking"). No network.
package uk.co.priraro.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SmaatoTracking {

    public static void SOMADLTracking(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("smaato_tracking", Context.MODE_PRIVATE);
        if (!prefs.contains("download_reported_at")) {
            prefs.edit().putLong("download_reported_at", System.currentTimeMillis()).commit();
            Log.i("SmaatoTracking", "download of " + context.getPackageName() + " reported");
        }
    }
}
