/*
 * Receives push messages from Firebase Cloud Messaging. A content-available flag in the data
 * payload starts a background download through the app service. A message with a notification part
 * is shown as a system notification that opens the start screen, carrying the payload's external
 * and deep-link URLs as extras. A token refresh clears the saved Firebase preferences and
 * reschedules the property and topic update carried out by FirebaseUtils and FirebaseTasks. The
 * notification channel id is resolved once and cached in a static field shared by every instance.
 */
package com.altero.pugpig.net.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.products.EconomistStartViewController;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.utils.PreferenceUtils;

import java.util.Map;

import uk.co.priraro.R;

/**
 * Class that handles all messages received from firebase.
 */
public class FirebaseMessagingServiceImpl extends FirebaseMessagingService
{
    public static final String TAG = "FirebaseMsgService";

    /**
     * Boolean extra key, set to true on every intent built by showNotification.
     */
    public static final String OUR_NOTIFICATION = "notification_clicked";
    /**
     * Both URL keys are read from the data payload and reused unchanged as extra keys on the
     * notification intent.
     */
    public static final String EXTERNAL_URL_KEY = "externalURL";
    public static final String DEEP_LINK_KEY = "deeplinkURL";
    /**
     * checkContentKey checks both spellings, and either one holding 1 or true triggers a download.
     */
    public static final String CONTENT_KEY_1 = "content_available";
    public static final String CONTENT_KEY_2 = "content-available";

    public static final String TOPIC_DEVELOPER = "developer";

    /**
     * Static, so the channel id is looked up once per process and then reused by every instance
     * and notification.
     */
    private static String channelId;

    @Override
    public void onNewToken(@NonNull String token)
    {
        PPLog.Log("FirebaseMessagingServiceImpl: Refreshed token: %s", token);

        // Runs before the update is scheduled, so FirebaseTasks compares against the cleared state
        // when it decides which old topics to unsubscribe.
        PreferenceUtils.clearAllFirebasePrefs(this);
        // This call only schedules the work: FirebaseUtils delays it by three seconds and drops
        // any earlier pending run.
        FirebaseUtils.setPropertiesAndTopics();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        leaveBreadcrumb("Push message received");

        Map<String, String> data = remoteMessage.getData();
        if (data != null)
        {
            // The download is triggered whether or not a visible notification follows, so a
            // data-only message can still start it.
            if (checkContentKey(data))
            {
                leaveBreadcrumb("Auto-download triggered");
                Uri downloadUri = PPDeepLinkUtils.deepLinkReceivedUri("pugpig://download");
                PPAppUtils.startAppService(downloadUri);
            }

            // A missing key gives null, which showNotification treats like an empty string by
            // leaving that extra out.
            String externalURL = data.containsKey(EXTERNAL_URL_KEY) ? data.get(EXTERNAL_URL_KEY) : null;
            String deepLinkURL = data.containsKey(DEEP_LINK_KEY) ? data.get(DEEP_LINK_KEY) : null;
            // Only messages with a notification part are displayed, with the notification body as
            // the text.
            if (remoteMessage.getNotification() != null)
            {
                String message = remoteMessage.getNotification().getBody();
                showNotification(message, externalURL, deepLinkURL);
                leaveBreadcrumb("Visual notification triggered");
            }
        }
        else
        {
            leaveBreadcrumb("Push message bundle is null");
        }
    }

    // Whether the push message asks for an automatic content download.
    private boolean checkContentKey(Map<String, String> data)
    {
        // Checks the underscore key first. For example, {content-available: "TRUE"} fails the
        // first test for lack of a key and passes the second after lower-casing.
        return (data.containsKey(CONTENT_KEY_1) && contentAvailable(data.get(CONTENT_KEY_1))) ||
                (data.containsKey(CONTENT_KEY_2) && contentAvailable(data.get(CONTENT_KEY_2)));
    }

    private boolean contentAvailable(String value)
    {
        // Accepts "1" or any casing of "true": "True" passes, while "yes" or "0" do not.
        return "1".equals(value) || "true".equals(value.toLowerCase());
    }

    private void leaveBreadcrumb(String message)
    {
        PPLog.Log("FirebaseMessagingServiceImpl: %s", message);
    }

    /**
     * On API 26 and higher, reuses an existing Firebase fallback channel or creates one if none exists.
     * Older versions have no notification channels and use a fixed id.
     *
     * @return String The notification channel to initialise notifications.
     */
    private String getNotificationChannelId()
    {
        // Resolved only on the first call; later calls return the cached id.
        if (channelId == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null)
                {
                    // Takes the first existing channel whose id starts with fcm_fallback, so
                    // foreground notifications share the fallback channel that the Firebase SDK
                    // uses.
                    for (NotificationChannel channel : notificationManager.getNotificationChannels())
                    {
                        if (channel.getId().startsWith("fcm_fallback"))
                        {
                            channelId = channel.getId();
                            PPLog.Log("Using Firebase channel %s for foreground notifications", channelId);
                            break;
                        }
                    }

                    // No matching channel was found, so one is created under the fallback id with
                    // default importance.
                    if (channelId == null)
                    {
                        PPLog.Log("Creating channel for foreground notifications...");
                        channelId = "fcm_fallback_notification_channel";

                        NotificationChannel channel = new NotificationChannel(channelId, "Miscellaneous",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }
                }
            }
            else
            {
                // Below API 26 the system has no channels, so any fixed string serves.
                channelId = "econ_notifications";
            }
        }

        return channelId;
    }

    /**
     * Create and show a simple notification containing the received FCM message and URL.
     */
    private void showNotification(String messageBody, String externalURL, String deepLinkURL)
    {
        Intent intent = new Intent(this, EconomistStartViewController.class);
        // CLEAR_TOP brings an existing start screen forward and removes the activities above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Null or empty URLs are left out of the intent entirely.
        if(externalURL != null && !externalURL.isEmpty())
        {
            intent.putExtra(EXTERNAL_URL_KEY, externalURL);
        }
        if(deepLinkURL != null && !deepLinkURL.isEmpty())
        {
            intent.putExtra(DEEP_LINK_KEY, deepLinkURL);
        }

        intent.putExtra(OUR_NOTIFICATION, true);

        // Every notification shares request code 0, so FLAG_UPDATE_CURRENT replaces the extras of
        // the previous pending intent. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getNotificationChannelId())
                        .setSmallIcon(R.drawable.icon_notification)
                        .setLargeIcon(largeIcon)  // App Icon.
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.economist_red))
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            // Fixed id 0 means each new push replaces the notification already on screen instead
            // of adding another.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
