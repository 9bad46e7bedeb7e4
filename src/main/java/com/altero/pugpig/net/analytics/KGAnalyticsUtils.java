package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.NetworkReachability;

public final class KGAnalyticsUtils {

    /**
     * The current connection for the analytics context: "Wifi", "Mobile" or "None".
     */
    public static String nameForConnection() {
        return NetworkReachability.networkReachabilityState().name();
    }
}
