/*
 * Shows a system progress notification for each observed document download. notify registers the
 * manager on a document's "downloadProgress" and "state" keys, and each reported change reaches
 * observeValueForKeyPath. That method rebuilds the notification from the document's current state
 * and posts it under an ID derived from the uuid. Observed documents are tracked by uuid, so
 * observers are added and removed once per document. cancel, called directly or after state 6 or a
 * cancelled download, drops the observers and the notification together. The instance is a lazily
 * created singleton reached through sharedManager.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentNotificationManager {
    private static DocumentNotificationManager sharedInstance;
    public static DocumentNotificationManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new DocumentNotificationManager();
        }

        return sharedInstance;
    }

    // Indexed by document state
    private static final String[] stateTexts = {
        PPStringUtils.get(R.string.pugpig_download_notification_new),
        PPStringUtils.get(R.string.pugpig_download_notification_updated),
        PPStringUtils.get(R.string.pugpig_download_notification_authorising),
        PPStringUtils.get(R.string.pugpig_download_notification_downloading),
        PPStringUtils.get(R.string.pugpig_download_notification_processing),
        PPStringUtils.get(R.string.pugpig_download_notification_downloaded),
        PPStringUtils.get(R.string.pugpig_download_notification_clearing),
        PPStringUtils.get(R.string.pugpig_download_notification_requiresauthorisation),
    };

    /**
     * IDs of notifications last posted as ongoing. observeValueForKeyPath adds and removes them,
     * and cancel removes them. The set is static and concurrent, unlike documentUUIDs.
     */
    private static final Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    private NotificationManager notifyManager;

    /**
     * uuids of documents currently observed, so a second notify for the same document adds no
     * second pair of observers.
     */
    private final Set<String> documentUUIDs = new HashSet<>();

    private void addObservedDocument(@NonNull Document document) {
        if (!documentUUIDs.contains(document.uuid())) {
            document.addObserver(this, "downloadProgress", 0, null);
            document.addObserver(this, "state", 0, null);
            documentUUIDs.add(document.uuid());
        }
    }

    private NotificationCompat.Builder builder(@NonNull Document document) {
        Context context = Application.context();
        if (context == null) {
            return null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PPAppUtils.getNotificationChannelId(context));

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), PPAppUtils.applicationIcon());
        builder.setContentTitle(stateTexts[3])
                .setContentText(document.name())
                .setSmallIcon(R.drawable.downloading)
                .setLargeIcon(icon)
                .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE))
                .setGroup("DocumentNotification")
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setDefaults(0) // No default sound, vibration or lights
                .setContentIntent(PPAppUtils.deepLinkPendingIntent(StringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid())));

        return builder;
    }

    /**
     * The same uuid always gives the same ID, so each update replaces the document's previous
     * notification. Two uuids with equal hash codes would share one notification.
     */
    private int documentNotificationId(@NonNull  Document document) {
        return document.uuid().hashCode();
    }

    /**
     * Fetched once a context exists. While Application.context() is null it returns null and tries
     * again on the next call.
     */
    private NotificationManager notificationManager() {
        if (notifyManager == null) {
            Context context = Application.context();
            if (context != null) {
                notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        return notifyManager;
    }

    private void removeObservedDocument(@NonNull Document document) {
        if (documentUUIDs.contains(document.uuid())) {
            document.removeObserver(this, "downloadProgress");
            document.removeObserver(this, "state");
            documentUUIDs.remove(document.uuid());
        }
    }

    /**
     * With no notification manager available this returns before unobserving, so the document
     * stays observed.
     */
    public void cancel(@NonNull Document document) {
        NotificationManager notificationManager = notificationManager();
        if (notificationManager == null) {
            return;
        }

        removeObservedDocument(document);

        int documentNotificationId = documentNotificationId(document);
        notificationManager.cancel(documentNotificationId);
        notificationIds.remove(documentNotificationId);
    }

    /**
     * Starts observing only when both config flags are on. The notification is first posted when
     * the document reports a change.
     */
    public void notify(@NonNull Document document) {
        if (PPConfig.sharedConfig().enableDownloadNotifications() && PPConfig.sharedConfig().enableDocPicker()) {
            addObservedDocument(document);
        }
    }

    // Observe every document that is currently downloading.
    public void notifyAllDownloading() {
        // State 3 is the same value that observeValueForKeyPath shows with a determinate progress
        // bar.
        DocumentManager documentManager = DocumentManager.sharedManager();
        for (Document document : documentManager.documents()) {
            int state = document.state();
            if ((state == 3)) {
                notify(document);
            }
        }

    }

    /**
     * Called for each change of an observed key. Changes from documents no longer tracked, or
     * arriving with no manager or context, are ignored.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary changeInfo, Object context) {
        Document document = (Document)object;

        NotificationManager manager = notificationManager();
        NotificationCompat.Builder builder = builder(document);
        if (!documentUUIDs.contains(document.uuid()) || (manager == null) || (builder == null)) {
            return;
        }

        boolean onGoing = false;

        if (document.state() == 3) {
            // Progress is clamped to 0..1, then scaled and truncated: 0.456 gives 45, 1.3 gives
            // 100 and -0.2 gives 0.
            float downloadProgress = Math.min(Math.max(0.0f, document.downloadProgress()), 1.0f);
            builder.setProgress(100, (int)(downloadProgress*100.0f), false);
            builder.setAutoCancel(false);
            onGoing = true;
        } else if ((document.state() == 2) || (document.state()==4)) {
            // States 2 and 4 show an indeterminate bar and stay ongoing.
            builder.setProgress(0, 0, true);
            builder.setAutoCancel(false);
            onGoing = true;
        } else {
            // Every other state switches to the download_anim0 icon, removes the bar and lets a
            // tap dismiss the notification.
            builder.setSmallIcon(R.drawable.download_anim0);
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
        }

        // Make the title reflect a failure
        if ((document.state()==0)&&(PPDocumentUtils.downloadFailed(document))) {
            builder.setContentTitle(PPStringUtils.get(R.string.pugpig_download_notification_failed));
        } else {
            // Any other state indexes stateTexts directly, so the state must lie in 0..7.
            builder.setContentTitle(PPStringUtils.userFormat("%s", stateTexts[document.state()]));
        }

        try {
            int documentNotificationId = documentNotificationId(document);
            manager.notify(documentNotificationId, builder.build());
            if (onGoing) {
                notificationIds.add(documentNotificationId);
            } else {
                notificationIds.remove(documentNotificationId);
            }

            // For state 6 or a cancelled download the update is posted first, then cancel removes
            // it along with the observers.
            if (document.state() == 6 || PPDocumentUtils.downloadCancelled(document)) {
                cancel(document);
            }
        } catch (Exception e) {
            // Errors from building or posting are logged and dropped, and the document stays
            // observed.
            PPLog.Log("DocumentNotificationManager: Notification error: %s", e.getLocalizedMessage());
        }
    }
}
