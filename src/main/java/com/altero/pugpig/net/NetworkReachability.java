/*
 * Reports whether the active network is absent, Wi-Fi or mobile, and tells observers when that
 * kind changes. networkReachabilityState asks NetworkUtils afresh on every call. addObserver
 * lazily registers one connectivity broadcast receiver, which compares each new state with the
 * cached lastState and posts NetworkReachabilityChangedNotification through NotificationCenter
 * only on a change.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.utils.NetworkUtils;

/**
 * Connectivity of the active network (through NetworkUtils): none, Wi-Fi, or mobile (any
 * other). Observers name a method (with no argument or a Notification argument), as with
 * NotificationCenter; it is called on the main thread each time the state changes.
 */
public class NetworkReachability {
    public enum State {
        None,
        Mobile,
        Wifi,
    }

    public static final String NetworkReachabilityChangedNotification = "NetworkReachabilityChangedNotification";

    private static BroadcastReceiver receiver;
    /**
     * Baseline taken when the receiver is registered, so a later broadcast that reports this same
     * state posts nothing.
     */
    private static State lastState;

    public static boolean isNetworkReachable() {
        return networkReachabilityState() != State.None;
    }

    public static State networkReachabilityState() {
        Context context = Application.context();
        // Connection is checked before Wi-Fi, so Wifi or Mobile is returned only while some
        // network is connected.
        if (!NetworkUtils.isConnected(context)) {
            return State.None;
        }
        return NetworkUtils.isConnectedToWifi(context) ? State.Wifi : State.Mobile;
    }

    public static void addObserver(Object observer, String selector) {
        // Monitoring starts before the observer is added. Because startMonitoring is synchronized
        // and keyed on receiver being null, repeated or concurrent calls register a single
        // receiver.
        startMonitoring();
        NotificationCenter.addObserver(observer, selector, NetworkReachabilityChangedNotification, null);
    }

    public static void removeObserver(Object observer) {
        NotificationCenter.removeObserver(observer, NetworkReachabilityChangedNotification, null);
    }

    private static synchronized void startMonitoring() {
        if (receiver == null) {
            lastState = networkReachabilityState();
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    State state = networkReachabilityState();
                    // Example: Wifi followed by Wifi posts nothing, while Wifi followed by None
                    // updates lastState and posts once.
                    if (state != lastState) {
                        lastState = state;
                        NotificationCenter.postNotification(NetworkReachabilityChangedNotification, null);
                    }
                }
            };
            Application.context().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
