/*
 * Forwards the same context, dialog flag and callback to NetUtils.isOnline unchanged.
 */
package uk.co.priraro.util.network;

import android.content.Context;

/**
 * The newer name of NetUtils.isOnline.
 */
public class NetworkUtil {

	public static void ping(Context context, boolean showDialog, PingUtil.PingCallback callback) {
		NetUtils.isOnline(context, showDialog, callback);
	}
}
