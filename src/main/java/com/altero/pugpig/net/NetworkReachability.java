package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.NotificationCenter;

/**
 * Connectivity as the ConnectivityManager reports it. Observers name a method (with no argument
 * or a Notification argument), as with NotificationCenter; it is called on the main thread each
 * time the state changes.
 */
public class NetworkReachability {
    public enum State {
        None,
        Mobile,
        Wifi,
    }

    public static final String NetworkReachabilityChangedNotification = "NetworkReachabilityChangedNotification";

    private static BroadcastReceiver receiver;
    private static State lastState;

    public static boolean isNetworkReachable() {
        return networkReachabilityState() != State.None;
    }

    public static State networkReachabilityState() {
        ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return State.None;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return State.Wifi;
            default:
                return State.Mobile;
        }
    }

    public static void addObserver(Object observer, String selector) {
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
