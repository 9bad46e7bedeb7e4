/*
 * Reports on the active network through ConnectivityManager. Each query fetches the active
 * NetworkInfo afresh and treats a null result as disconnected, and getConnectionType maps the
 * outcome to "offline", "wifi", "mobile" or "unknown".
 */
package com.altero.pugpig.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

	public static String getConnectionType(Context context) {
		// Each nested check fetches the network info again, so a change between the calls can
		// yield "unknown".
		return !isConnected(context) ? "offline" : isConnectedToWifi(context) ? "wifi" : isConnectedToMobile(context) ? "mobile" : "unknown";
	}

	public static boolean isConnected(Context context) {
		return isConnected(getActiveNetworkInfo(context));
	}

	public static boolean isConnectedToMobile(Context context) {
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
		// isConnected handles the null case, so getType is only reached on a non-null info.
		return isConnected(activeNetworkInfo) && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isConnectedToWifi(Context context) {
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
		return isConnected(activeNetworkInfo) && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isConnected(NetworkInfo networkInfo) {
		return (networkInfo != null) && networkInfo.isConnected();
	}

	public static NetworkInfo getActiveNetworkInfo(Context context) {
		return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
