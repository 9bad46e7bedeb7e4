package uk.co.priraro.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.api.Intents;

public class NetUtils {

    private static final String PING_TEST_CONTENT = "<h1>netmon</h1>";

    /**
     * Checks reachability by fetching a known page and looking for PING_TEST_CONTENT in it.
     * Callbacks arrive on this thread through PingUtil's Handler, so call it from a thread with a
     * Looper. A null context is passed when showDialog is false, so no progress dialog is built.
     * With no active network, onPingFail is called at once and no thread is started. The page
     * lies beside the feeds, on the server of Intents.getServerUrl.
     */
    public static void isOnline(Context context, boolean showDialog, PingUtil.OnPingResultListener listener) {
        if (isNetworkConnected(context)) {
            PingUtil pinger = new PingUtil(!showDialog ? null : context,
                    Intents.getServerUrl(context) + "netmon.htm",
                    PING_TEST_CONTENT, listener);
            pinger.execute();
        } else {
            listener.onPingFail();
        }
    }

    /**
     * "Connecting" counts as connected here. No active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo netInfo = getNetworkInfo(context);
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows the no-internet dialog only when the check fails.
     */
    public static boolean isNetworkConnected(Context context, DialogManager dialogManager) {
        boolean connected = isNetworkConnected(context);
        if (!connected) {
            dialogManager.showNoInternetDialog();
        }
        return connected;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isOnWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isOn3G(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Reports only the given network type, CONNECTED or CONNECTING. Null info for that type gives
     * false.
     */
    private static boolean isConnected(Context context, int connectionType) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(connectionType);
        return mWifi != null && (mWifi.getState() == NetworkInfo.State.CONNECTED || mWifi.getState() == NetworkInfo.State.CONNECTING);
    }
}
