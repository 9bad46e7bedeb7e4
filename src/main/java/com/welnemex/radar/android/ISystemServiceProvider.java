/*
 * Supplies the Android ConnectivityManager and TelephonyManager through an interface, so
 * implementations can be swapped.
 */
package com.welnemex.radar.android;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public interface ISystemServiceProvider {
    ConnectivityManager getConnectivityManager();
    TelephonyManager getTelephonyManager();
}
