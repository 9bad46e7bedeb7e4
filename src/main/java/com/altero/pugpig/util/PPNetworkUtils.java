/*
 * asyncCheckURL probes a URL on a new thread and posts the result to the main queue. The two
 * mobile-data checks run synchronously against ConnectivityManager and the global "mobile_data"
 * setting, and both return false if anything throws.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PPNetworkUtils {
     public static void asyncCheckURL(final URL url, final RunnableWith<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("asyncCheckURL: " + (url != null ? url.toExternalForm() : ""));

                String protocol = url.getProtocol();

                // Non-HTTP(S) URLs, such as file URLs, count as reachable without any request
                // being made.
                boolean result = (!protocol.equals("http") && !protocol.equals("https"));
                if (!result) {
                    // check that the URL responds
                    HttpURLConnection yc = null;
                    try {
                        yc = (HttpURLConnection) url.openConnection();
                        // HEAD avoids downloading a body. The two 5-second limits bound connecting
                        // and reading separately.
                        yc.setRequestMethod("HEAD");
                        yc.setConnectTimeout(5000);
                        yc.setReadTimeout(5000);
                        // Only a 200 status counts; 204 or 301, for example, give false.
                        result = (yc.getResponseCode() == HttpURLConnection.HTTP_OK);
                        // For error statuses, getInputStream throws and the catch logs the URL as
                        // unreachable, but result already holds false.
                        yc.getInputStream().close();
                    } catch (MalformedURLException e) {
                        PPLog.Log("PPNetworkUtils: URL malformed: %s -> %s", url, e.getMessage());
                    } catch (IOException e) {
                        PPLog.Log("PPNetworkUtils: URL could not be reached: %s -> %s", url, e.getMessage());
                    } finally {
                        if (yc != null) {
                            yc.disconnect();
                        }
                    }
                }
                final boolean finalResult = result;
                 // The callback is posted to the main queue whether the check passed or failed.
                 Dispatch.mainQueue().post(new Runnable() {
                     @Override
                     public void run() {
                         callback.run(finalResult);
                     }
                 });
            }
        }).start();
    }

    public static boolean hasMobileDataCapability() {
        boolean hasData = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // True whenever the device reports a mobile network type, whether or not it is
            // connected or enabled.
            hasData = (info != null);
        } catch (Exception e) {
            // Just return false
        }
        return hasData;
    }

    public static boolean hasMobileDataEnabled() {
        boolean enabled = false;
        try {
            // An absent setting defaults to 1 and counts as enabled; any other value, such as 0,
            // gives false.
            int state = Settings.Global.getInt(Application.context().getContentResolver(), "mobile_data", 1);
            enabled = (state == 1);
        } catch (Exception e) {
        }
        return enabled;
    }
}
