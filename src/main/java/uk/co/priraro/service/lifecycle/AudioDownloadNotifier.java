/*
 * Tracks one audio download run through lifecycle callbacks and mirrors it in a single ongoing
 * progress notification, then, when the run finishes, replaces it with either a "completed"
 * notification or an error toast. The callbacks update shared counters and the latest section Uri,
 * and each section callback refreshes the notification. The notification builder is created lazily
 * on the first such callback and discarded in onLifecycleFinished, after all counters are reset,
 * so the next run starts from scratch.
 */
package uk.co.priraro.service.lifecycle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.AudioDownloadManager;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.NotificationUtils;
import uk.co.priraro.util.PreferenceUtil;

public class AudioDownloadNotifier implements AudioDownloadManager.AudioDownloadLifecycle {

    /**
     * Two separate IDs let the finished notification outlive the cancelled ongoing one; starting a
     * new run cancels that finished notification again.
     */
    private static final int NOTIFICATION_ID_AUDIO_DOWNLOADING = 163433;
    private static final int NOTIFICATION_ID_AUDIO_DOWNLOADED = 173432;

    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Null between runs; updateInProgressNotification creates it on demand, and
     * showDownloadCompletedNotification reuses it, so it needs at least one earlier progress
     * callback.
     */
    private Notification.Builder notificationBuilder;

    /**
     * Counts stages rather than sections: three per section (downloading, downloaded, unzipped).
     */
    private int total;
    private int downloading;
    private int downloaded;
    private int unzipped;
    private int canceled;
    /**
     * Most recently reported section; its issue date fills the titles and toasts and selects the
     * edition opened on tap.
     */
    private Uri section;
    private int failed;

    public AudioDownloadNotifier(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Clears any leftover error or completed notification before building the ongoing one, and
     * shows the "started" toast once per run, because it only runs while the builder is null.
     */
    private void startNotification() {
        NotificationUtils.removeErrorNotification(context);
        removeDownloadCompletedNotification();

        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setLargeIcon(
                BitmapFactoryInstrumentation.decodeResource(
                        context.getResources(),
                        R.drawable.icon));

        final String title = getMessageDateShort(R.string.notification_audio_download);
        final String message = context.getResources().getString(R.string.notification_download_progress_title);

        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentIntent(getTableOfContentsIntent());
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setTicker(String.format("%s\n%s", title, message));

        Toast.makeText(context, getMessageDate(R.string.toast_audio_download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Combines the section's issue date with the region preference into an issue Uri, resolves
     * that Uri to an edition ID, and wraps the Content activity intent for that edition.
     */
    private PendingIntent getTableOfContentsIntent() {
        final String date = IssueUtils.extractDate(section);
        final String region = PreferenceUtil.getRegionName(context);
        final Uri uriWithDateAndRegion = Uri.parse("content://uk.co.priraro/issue/" + date + "/" + region);
        final long editionId = Query.getEditionIdFromSectionUri(context.getContentResolver(), uriWithDateAndRegion);
        final Intent notificationIntent = Content.getIntent(editionId);

        // Request code 0 and flags 0 are fixed, so each call asks the system for the same
        // PendingIntent slot.
        return PendingIntent.getActivity(context, 0, notificationIntent, 0);
    }

    private void updateInProgressNotification() {
        if (notificationBuilder == null) {
            startNotification();
        }

        // Example: 4 sections give total 12; once two sections have been unzipped, each was also
        // counted as downloading and downloaded, so progress is 6 of 12.
        notificationBuilder.setProgress(total, getProgress(), false);
        // Dividing total by 3 recovers the section count, so the info reads "2/4" in that example.
        String contentInfo = String.format("%d/%d", unzipped, total / 3);
        notificationBuilder.setContentInfo(contentInfo);
        notificationManager.notify(NOTIFICATION_ID_AUDIO_DOWNLOADING, notificationBuilder.getNotification());
    }

    private void showDownloadCompletedNotification() {
        final String title = getMessageDateShort(R.string.notification_audio_download);
        final String message = context.getResources().getString(R.string.notification_download_complete_title);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentInfo("");
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        // A max of 0 removes the progress bar from the reused builder.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentIntent(getTableOfContentsIntent());
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setTicker(String.format("%s\n%s", title, message));

        // Posted under the second ID because the ongoing notification was already cancelled in
        // onLifecycleFinished.
        notificationManager.notify(NOTIFICATION_ID_AUDIO_DOWNLOADED, notificationBuilder.getNotification());

        Toast.makeText(context, getMessageDateShort(R.string.toast_audio_downloaded), Toast.LENGTH_LONG).show();
    }

    private void removeDownloadCompletedNotification() {
        notificationManager.cancel(NOTIFICATION_ID_AUDIO_DOWNLOADED);
    }

    /**
     * Only a toast is shown; when both counts are non-zero, the cancelled message wins over the
     * failed one.
     */
    private void showErrorNotification() {
        final int toastMsgId = canceled > 0 ? R.string.toast_audio_download_canceled :R.string.toast_audio_download_failed;
        final String toastMsg = getMessageDate(toastMsgId);

        Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
    }

    private String getMessageDate(int stringId) {
        return IssueUtils.getIssueDateFormattedString(section, stringId, context);
    }

    private String getMessageDateShort(int stringId) {
        return IssueUtils.getIssueDateFormattedStringWithShortMonth(section, stringId, context);
    }

    // Each section goes through three steps: downloading, downloaded and unzipped
    private void updateTotal(int _total) {
        total = _total * 3;
    }

    private int getProgress() {
        return downloading + downloaded + unzipped;
    }

    private void resetProgressStats() {
        total = 0;
        downloading= 0;
        downloaded = 0;
        unzipped = 0;
        canceled = 0;
        failed = 0;
    }

    /**
     * Every section callback goes through here, so the notification always shows the latest
     * section and counters.
     */
    private void onCallback(Uri sectionUri) {
        section = sectionUri;
        updateInProgressNotification();
    }

    @Override
    public void onStartDownloading(int total, Uri sectionUri) {
        updateTotal(total);
        onCallback(sectionUri);
    }

    /**
     * Changes only the maximum; the new value appears on the next section callback, since no
     * refresh happens here.
     */
    @Override
    public void onUpdate(int total) {
        updateTotal(total);
    }

    @Override
    public void onSectionDownloading(Uri sectionUri) {
        downloading++;
        onCallback(sectionUri);
    }

    @Override
    public void onSectionDownloaded(Uri sectionUri) {
        downloaded++;
        onCallback(sectionUri);
    }

    @Override
    public void onSectionUnzipped(Uri sectionUri) {
        unzipped++;
        onCallback(sectionUri);
    }

    /**
     * Order matters: the ongoing notification is removed first, the outcome is chosen from the
     * counters before they are zeroed, and the builder is nulled last so the next run rebuilds it.
     */
    @Override
    public void onLifecycleFinished() {
        notificationManager.cancel(NOTIFICATION_ID_AUDIO_DOWNLOADING);

        if (failed > 0 || canceled > 0) {
            showErrorNotification();
        } else {
            showDownloadCompletedNotification();
        }

        resetProgressStats();
        notificationBuilder = null;
    }

    @Override
    public void onError(Uri sectionUri, int errorType) {
        // AUDIO_ERROR_CANCELED is the error type of a canceled download
        if (errorType == AudioDownloadManager.AUDIO_ERROR_CANCELED) {
            canceled++;
        } else {
            failed++;
        }
        // Errors only adjust counters and the section; nothing is shown until onLifecycleFinished.
        section = sectionUri;
    }
}
