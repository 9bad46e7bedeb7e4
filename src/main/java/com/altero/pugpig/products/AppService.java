package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.PPSafeJobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushNotificationProcess;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.util.PPLog;

/*
    Pugpig service that handles deep links and push notification intents.

    Work is queued through enqueueWork(Context, Intent).
 */
public class AppService extends PPSafeJobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // 101 is the Job ID
        JobIntentService.enqueueWork(context, AppService.class, 101, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("AppService: Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("AppService: Service finished");
    }

    /**
     * Runs on a worker thread. The handling is posted to the main thread and this returns at once,
     * so the work counts as done before the link is processed.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Uri intentUri = intent.getData();

        PPLog.Log("AppService: onHandleWork: %s", intentUri);

        // Handle the work on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            Uri deepLinkUri = intentUri;
            // The flag counts only when present with a value other than "false" or "0".
            if ((deepLinkUri!=null) && deepLinkUri.getBooleanQueryParameter("triggered_by_push", false)) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
            }

            // The application delegate must be an AppDelegate, or this cast throws
            // ClassCastException.
            AppDelegate delegate = (AppDelegate) Application.delegate();
            KGPushProvider provider = delegate.pushProvider;

            // If this intent is from a push notification, interpret the data in its "extra"
            // dictionary as a deep link, and use it when the intent carries no data.
            if ((provider instanceof KGPushNotificationProcess) && (intent.getExtras() != null)) {
                KGPushNotificationProcess notificationProcess = (KGPushNotificationProcess) provider;
                // The notification is processed whenever extras exist, even when the intent data
                // already holds a link; that link then wins.
                Uri pushNotifLink = notificationProcess.processNotification(intent.getExtras());
                if (deepLinkUri == null) {
                  deepLinkUri = pushNotifLink;
                }
            }

            // The splash screen also shows when the delegate declines the link.
            if ((deepLinkUri == null) || !delegate.handleDeepLink(deepLinkUri)) {

                // Fall back to the splash screen when no deep link was handled.
                delegate.showSplashScreen();
            }
        });
    }
}
