// Stand-in for the Urban Airship SDK class com.urbanairship.push.PushManager (not served by any
// registry): keeps the enabled flag and tags in shared preferences and hands a push, given by a
// test's call to deliverPush, to the app's intent receiver. No network.
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    /** Builds the notification for a push; none is shown when it is null. */
    public interface NotificationBuilder {
        android.app.Notification buildNotification(String alert);
    }

    private static PushManager shared;

    private Class<?> intentReceiver;
    private NotificationBuilder notificationBuilder;

    public static PushManager shared() {
        if (shared == null) {
            shared = new PushManager();
        }
        return shared;
    }

    private static SharedPreferences prefs() {
        return UAirship.shared().getApplicationContext()
                .getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
    }

    public void setIntentReceiver(Class<?> receiver) {
        intentReceiver = receiver;
    }

    public void setNotificationBuilder(NotificationBuilder builder) {
        notificationBuilder = builder;
    }

    /** Enabling registers the device, which gets an APID. */
    public static void enablePush() {
        SharedPreferences p = prefs();
        SharedPreferences.Editor e = p.edit().putBoolean("enabled", true);
        if (p.getString("apid", null) == null) {
            e.putString("apid", UUID.randomUUID().toString());
        }
        e.commit();
    }

    public static void disablePush() {
        prefs().edit().putBoolean("enabled", false).remove("apid").commit();
    }

    public static boolean isPushEnabled() {
        return prefs().getBoolean("enabled", false);
    }

    public String getAPID() {
        return prefs().getString("apid", null);
    }

    public void setTags(Set<String> tags) {
        prefs().edit().putStringSet("tags", new HashSet<String>(tags)).commit();
    }

    public Set<String> getTags() {
        return prefs().getStringSet("tags", new HashSet<String>());
    }

    /**
     * Delivers a push with the given alert to the intent receiver, only while push is enabled.
     * Returns whether it was delivered.
     */
    public boolean deliverPush(String alert) {
        if (!isPushEnabled() || intentReceiver == null) {
            return false;
        }
        Context context = UAirship.shared().getApplicationContext();
        if (notificationBuilder != null) {
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(alert.hashCode(), notificationBuilder.buildNotification(alert));
        }
        Intent push = new Intent(ACTION_PUSH_RECEIVED).setClass(context, intentReceiver);
        push.putExtra(EXTRA_ALERT, alert);
        context.sendBroadcast(push);
        return true;
    }
}
