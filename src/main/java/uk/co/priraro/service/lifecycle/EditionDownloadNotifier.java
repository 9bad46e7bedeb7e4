/*
 * Turns edition download lifecycle callbacks into a status-bar progress notification, a completed
 * notification, in-app broadcasts and analytics events. startNotification has to run first. It
 * clears old error and completed notifications, seeds progressMax from the user's access to the
 * edition, and posts the ongoing notification. Each "downloading" callback adds two to the
 * expected total, and each zip-downloaded or unzipped callback adds one to progress. Every change
 * reposts the notification and broadcasts the progress with its maximum. onError posts an error
 * notification, and onAllSectionDownloaded posts the completed notification under its own id; both
 * send the done broadcast that getBroadcastFilter matches.
 */
package uk.co.priraro.service.lifecycle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.activity.Library;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.io.FileUtils;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.NotificationUtils;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.widget.IssueGallery;

public class EditionDownloadNotifier implements EditionDownloadManager.EditionDownloadLifecycle {

    /**
     * The in-progress and completed notifications use separate ids, so finish can cancel the
     * progress bar without removing the completed notification.
     */
    private static final int NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS = 164;
    private static final int NOTIFICATION_ID_DOWNLOADED = 174;

    /**
     * Extra key under which the progress broadcast carries progressMax.
     */
    public static final String PROGRSS_MAX = "progress_max";
    public static final String ACTION_DOWNLOAD_PROGRESS = "uk.co.priraro.EDITION_DOWNLOAD_PROGRESS";
    public static final String ACTION_DOWNLOAD_DONE = "uk.co.priraro.EDITION_DOWNLOAD_DONE";
    public static final String PROGRESS_EXTRA = "progress";
//  TEMP start
    private static final int TEMP_PROGRESS_MAX_HIGHLIGHTS = 8;
    /**
     * Provisional progress maxima used until the first section zip arrives; the larger one applies
     * when the user has access to the full edition.
     */
    private static final int TEMP_PROGRESS_MAX_SUBSCRIBER = 50;
//  TEMP end

    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * One builder serves both the in-progress and the completed notification, so its settings
     * carry over unless they are overwritten; showDownloadCompleteNotification resets progress,
     * ongoing and content info for this reason.
     */
    private Notification.Builder notificationBuilder;

    /**
     * Denominator of the progress bar: first a provisional value, then replaced by downloading on
     * each section zip download.
     */
    private int progressMax;
    private int downloaded;
    /**
     * Two per started item (one for its download, one for its unzip), so it is the total number of
     * steps expected.
     */
    private int downloading;
    private int unzipped;
    /**
     * Never reset in the shown code, so startNotification posts only once per instance; the
     * counters are never reset either.
     */
    private boolean isStarted;
    /**
     * Set by a cancel error; while true, progress updates no longer touch the notification or send
     * broadcasts.
     */
    private boolean cancel;

    private boolean isPushDownload = false;

    /**
     * isPushDownload selects the auto-download analytics events instead of the manual ones, both
     * at start and at completion.
     */
    public EditionDownloadNotifier(Context context, boolean isPushDownload) {
        this.context = context;
        this.isPushDownload = isPushDownload;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(),  R.drawable.icon));
        cancel = false;
    }

    public void startNotification(Uri edition) {
        if (!isStarted) {
            cancel = false;

            // Clears any error or completed notification left by an earlier download so it does
            // not sit beside the new progress bar.
            NotificationUtils.removeErrorNotification(context);
            removeDownloadCompletedNotification();
            isStarted = true;
            // Must run before setProgress below, which reads progressMax.
            setInitialProgressMax(edition);
            String title = getShortMonthDateMessage(R.string.notification_section_download, edition);
            String msg = context.getResources().getString(R.string.notification_download_progress_title);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setProgress(progressMax, 0, false);
            // Tapping the progress notification opens the library scrolled to this edition's
            // position.
            notificationBuilder.setContentIntent(getLibraryIntentForThis(edition));
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentInfo("0%");
            notificationBuilder.setTicker(String.format("%s\n%s", title, msg));
            notificationManager.notify(NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS, notificationBuilder.getNotification());
            if(isPushDownload){
                Analytics.track().eventEditionAutoContentDownloadStarted(context, IssueUtils.extractDate(edition));
            }else{
                Analytics.track().eventEditionContentDownloadStarted(context, IssueUtils.extractDate(edition));
            }
        }
    }

    /**
     * Takes path segment 1 of the edition Uri as the issue date and finds its row among the
     * library issues. The cursor is closed before the PendingIntent is built.
     */
    private PendingIntent getLibraryIntentForThis(Uri edition) {
        String issueDate = edition.getPathSegments().get(1);
        Cursor libraryIssues = getLibraryIssues();
        int position = getIssuePositionInLibraryFor(issueDate, libraryIssues);
        libraryIssues.close();

        return PendingIntent.getActivity(context, 0, Library.createIntent(context, position), 0);
    }

    /**
     * Queries current editions for the user's region whose cover_status is 1; the region enum's
     * ordinal is passed as a string argument.
     */
    private Cursor getLibraryIssues() {
        Uri uri = Economist.CurrentEditions.URI;
        String selection = "region=? AND cover_status = 1";
        int region = PreferenceUtil.getRegion(context).ordinal();
        String[] selectionArgs = new String[] { "" + region };
        return context.getContentResolver().query(uri, null, selection, selectionArgs, null);
    }

    /**
     * Scans from the cursor's current position and returns the index of the first row whose
     * publication_date equals issueDate. With no match it returns the row count, one past the last
     * index; for example, 5 rows with no match give 5.
     */
    private int getIssuePositionInLibraryFor(String issueDate, Cursor libraryIssues) {
        int position = libraryIssues.getCount();
        while (libraryIssues.moveToNext()) {
            String publicationDate = libraryIssues.getString(libraryIssues
                    .getColumnIndex("publication_date"));
            if (issueDate.equals(publicationDate)) {
                position = libraryIssues.getPosition();
                break;
            }
        }
        return position;
    }

    /**
     * Removes only the in-progress notification; error and completed notifications stay.
     */
    public void finish() {
        notificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS);
    }

    @Override
    public void onManifestDownloading(Uri edition) {
        increaseTotal();
    }

    @Override
    public void onZipDownloaded(Uri edition) {
        increaseDownloaded();
    }

    @Override
    public void onUnzipFinished(Uri edition) {
        increaseUnzipped();
    }

    @Override
    public void onParsingFinished(Uri edition) {
        // nop, manifest downloaded event will do
    }

    @Override
    public void onAdvertDownloading(Uri edition) {
        increaseTotal();
    }

    @Override
    public void onAdvertDownloaded(Uri edition) {
        increaseDownloaded();
    }

    @Override
    public void onAdvertUnzipped(Uri edition) {
        increaseUnzipped();
    }

    @Override
    public void onSectionDownloading(Uri section) {
        increaseTotal();
    }

    @Override
    public void onSectionZipDownloaded(Uri section) {
        // update the max now when we know how many sections we have
        progressMax = downloading;
        increaseDownloaded();
    }
    @Override
    public void onSectionUnzipped(Uri section) {
        increaseUnzipped();
    }

    @Override
    public void onError(Uri section, int type) {
        // Toasts appear only for a cancel or a generic failure. A cancel also sets cancel, which
        // freezes the progress bar, but the in-progress notification itself stays until finish.
        // The SD card is checked before the data partition.
        String toastMsg = null;
        String msg = null;
        String title = null;
        // CANCEL_TYPE means the download was cancelled. The disk-full branches show no toast, but every
        // branch posts the error notification and the done broadcast.
        if (type == EditionDownloadManager.CANCEL_TYPE) {
            // cancelled
            cancel = true;
            msg = context.getString(R.string.notification_download_canceled_title);
            title = getShortMonthDateMessage(R.string.notification_section_download, section);
            toastMsg = getDateMessage(R.string.toast_issue_download_canceled, section);
        } else if(FileUtils.isSDCardFull()) {
            // sd card is full
            title = context.getString(R.string.notification_title_disk_full);
            msg = context.getString(R.string.notification_msg_disk_sd_card_full);
        } else if (FileUtils.isDataFull()) {
            // data partition is full
            title = context.getString(R.string.notification_title_disk_full);
            msg = context.getString(R.string.notification_msg_disk_internal_full);
        } else {
            title = getShortMonthDateMessage(R.string.notification_section_download, section);
            msg = context.getString(R.string.notification_section_error_message);
            toastMsg = getDateMessage(R.string.toast_issue_download_failed, section);
        }

        // Error notification and done broadcast go out in every branch.
        NotificationUtils.errorNotification(context, title, msg);
        sendDownloadDoneBroadcast();
        if (toastMsg != null) {
            Toast.makeText(context, toastMsg.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAllSectionDownloaded(Uri edition) {
        // The Uri passed here also drives the title date and the table-of-contents lookup.
        showDownloadCompleteNotification(edition);
    }

    /**
     * Casts the application context to SubscriberManager, so the application object must implement
     * it.
     */
    private void setInitialProgressMax(Uri edition) {
        //  TEMP start
        SubscriberManager subscriberManager = (SubscriberManager)context.getApplicationContext();

        boolean hasAccessToEdition = subscriberManager.hasAccessToEditionUriWithEditionDate(edition);

        progressMax = hasAccessToEdition ?
                TEMP_PROGRESS_MAX_SUBSCRIBER :
                    TEMP_PROGRESS_MAX_HIGHLIGHTS;
        //  TEMP end
    }

    private void updateInProgressNotification() {
        if(!cancel) {
            // Progress counts both finished downloads and finished unzips against a maximum of two
            // steps per item.
            notificationBuilder.setProgress(progressMax, unzipped + downloaded, false);
            // Percent by float division, truncated: unzipped 3 + downloaded 4 with progressMax 8
            // gives 87.5, shown as "87%".
            int val = (int) (((float) (unzipped + downloaded) / (float) progressMax) * 100f);

            notificationBuilder.setContentInfo(String.format("%d%%", val));
            notificationManager.notify(NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS, notificationBuilder.getNotification());

            int currentProgress = unzipped + downloaded;
            // Receivers get the raw step count together with progressMax, not the percentage.
            sendDownloadUpdateBroadcast(currentProgress);
        }
    }

    private void increaseTotal() {
        // Counted twice because each item later fires both a downloaded and an unzipped callback.
        downloading += 2; // zip and unzip for each
        updateInProgressNotification();
    }

    private void increaseUnzipped() {
        unzipped++;
        updateInProgressNotification();
    }

    private void increaseDownloaded() {
        downloaded++;
        updateInProgressNotification();
    }

    /**
     * The completed notification auto-cancels on tap, opens the edition's table of contents, and
     * drops the progress bar with setProgress(0, 0, false). It also asks the issue widget to
     * refresh.
     */
    private void showDownloadCompleteNotification(Uri section) {
        String title = getShortMonthDateMessage(R.string.notification_section_download, section);
        String msg = context.getResources().getString(R.string.notification_download_complete_title);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(getTableOfContentsIntent(section));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setContentInfo("");
        notificationBuilder.setTicker(String.format("%s\n%s", title, msg));
        notificationManager.notify(NOTIFICATION_ID_DOWNLOADED, notificationBuilder.getNotification());
        context.sendBroadcast(IssueGallery.UPDATE_WIDGET_AFTER_DOWNLOAD);
        if(isPushDownload){
            Analytics.track().eventEditionAutoContentDownloaded(context, IssueUtils.extractDate(section));
        }else{
            Analytics.track().eventEditionContentDownloaded(context, IssueUtils.extractDate(section));
        }
        sendDownloadDoneBroadcast();
    }

    private String getDateMessage(int stringId, Uri section) {
        // Both date helpers fill the given string resource with the issue date; the other one uses
        // a short month name.
        return IssueUtils.getIssueDateFormattedString(section, stringId, context);
    }

    private String getShortMonthDateMessage(int stringId, Uri section) {
        return IssueUtils.getIssueDateFormattedStringWithShortMonth(section, stringId, context);
    }

    private PendingIntent getTableOfContentsIntent(Uri section) {
        // Resolves the edition row id from the section Uri so the content screen can open that
        // edition.
        long editionId = Query.getEditionIdFromSectionUri(context.getContentResolver(), section);

        //Display Table of Contents page within the app
        Intent notificationIntent = Content.getIntent(Long.valueOf(editionId));
        return PendingIntent.getActivity(context, 0, notificationIntent, 0);
    }

    private void removeDownloadCompletedNotification() {
        notificationManager.cancel(NOTIFICATION_ID_DOWNLOADED);
    }

    private void sendDownloadUpdateBroadcast(int progress) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(PROGRESS_EXTRA, progress);
        intent.putExtra(PROGRSS_MAX, progressMax);
        // Restricting the broadcast to the app's own package keeps the progress and done
        // broadcasts inside the app.
        intent.setPackage("uk.co.priraro");
        context.sendBroadcast(intent);
    }

    private void sendDownloadDoneBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOAD_DONE);
        intent.setPackage("uk.co.priraro");
        context.sendBroadcast(intent);
    }

    /**
     * The filter matches both broadcasts this class sends, so one receiver can follow progress and
     * completion.
     */
    public static IntentFilter getBroadcastFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD_DONE);
        filter.addAction(ACTION_DOWNLOAD_PROGRESS);
        return filter;
    }

}
