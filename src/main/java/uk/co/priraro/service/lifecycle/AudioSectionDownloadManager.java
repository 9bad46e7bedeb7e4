/*
 * Drives one audio section through download and unzip, recording each stage in the section's
 * "audio_status" column and reporting it to an optional lifecycle callback. startDownload writes
 * status 1, asks the local provider for a download intent, registers for completion and failure
 * broadcasts, and starts the service. A completion broadcast writes status 2, and startUnzipping
 * writes 3 and starts the unzip service. The unzip-finished broadcast writes 5, marks the
 * section's articles as playable, and releases the receivers. A matching failure broadcast instead
 * releases them and marks the manager failed. Equality and hash use only the section Uri, so there
 * is at most one manager per section in hashed collections.
 */
package uk.co.priraro.service.lifecycle;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Messenger;
import android.os.PatternMatcher;
import android.os.ResultReceiver;

import uk.co.priraro.Economist;
import uk.co.priraro.provider.EconomistProvider;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.util.Log;

public class AudioSectionDownloadManager extends BroadcastReceiver {

    public interface AudioSectionDownloadLifecycle {
        void onSectionDownloading(Uri sectionUri);
        void onSectionDownloaded(Uri sectionUri);
        void onSectionUnzipped(Uri sectionUri);
        void onError(Uri sectionUri, int errorType);
    }

    /**
     * Static and so shared by all instances; every constructor call adds the action, scheme and
     * path to it again.
     */
    private static final IntentFilter DOWNLOAD_FAILED_FILTER = new IntentFilter();

    private final Context context;
    private final Uri audioSectionUri;
    private Intent downloadIntent;
    private ResultReceiver receiver;
    private Messenger cancellable;
    private BroadcastReceiver failureReceiver;
    private boolean isActive;
    private boolean isFailed;
    private final AudioSectionDownloadLifecycle callback;

    public AudioSectionDownloadManager(
            Context context,
            Uri sectionUri,
            AudioSectionDownloadLifecycle audioSectionDownloadLifecycleCallback,
            ResultReceiver progressReceiver,
            Messenger cancellable) {

        DOWNLOAD_FAILED_FILTER.addAction(
                "com.novoda.lib.httpservice.action.DOWNLOAD_FAILED");
        DOWNLOAD_FAILED_FILTER.addDataScheme("http");
        DOWNLOAD_FAILED_FILTER.addDataPath("*", PatternMatcher.PATTERN_SIMPLE_GLOB);

        // Registered for every download-failed broadcast, so it keeps only the one matching this
        // manager's download intent.
        failureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (downloadIntent != null) {
                    // Rewrites the stored intent's action to the failed action and clears its
                    // component, so filterEquals compares only the action, data, type and
                    // categories against the broadcast.
                    downloadIntent
                            .setAction(
                                    "com.novoda.lib.httpservice.action.DOWNLOAD_FAILED")
                            .setComponent(null);
                    if (downloadIntent.filterEquals(intent)) {
                        // finish runs first and clears downloadIntent, so a repeated failure
                        // broadcast is ignored.
                        finish();
                        isFailed = true;
                        if (callback != null) {
                            // The error type is -1 when the broadcast carries no "errorType"
                            // extra.
                            callback.onError(getAudioSectionUri(), intent.getIntExtra("errorType", -1));
                        }
                    }
                }
            }
        };

        this.context = context;
        this.audioSectionUri = sectionUri;
        this.callback = audioSectionDownloadLifecycleCallback;
        this.receiver = progressReceiver;
        this.cancellable = cancellable;
    }

    public void startDownload() {
        if (Log.EditionLifecycle.infoLoggingEnabled()) {
            Log.EditionLifecycle.i("Starting downloading audio: " + getAudioSectionUri());
        }

        // The flags are reset here, so a manager can be started again after a failure.
        isActive = true;
        isFailed = false;

        // 1: downloading
        updateStatus(1);

        ContentProviderClient cpc = context.getContentResolver().acquireContentProviderClient(getAudioSectionUri());
        // The cast succeeds only when the provider runs in this process; otherwise
        // getLocalContentProvider returns null.
        EconomistProvider provider = (EconomistProvider) cpc.getLocalContentProvider();
        downloadIntent = provider.getSecureDownload(getAudioSectionUri());
        if (downloadIntent != null) {
            // Progress results go to the ResultReceiver given at construction.
            downloadIntent.putExtra("receiver", receiver);
        }
        cpc.release();

        // Receivers are registered before startService, so a fast completion broadcast is not
        // missed. With a null intent, no service starts, the receivers are released and the status
        // stays at 1.
        register("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE");
        context.registerReceiver(failureReceiver, DOWNLOAD_FAILED_FILTER);

        if (downloadIntent != null) {
            // The Messenger travels with the intent, so the service can be told to cancel this
            // download.
            downloadIntent.putExtra("cancellable", cancellable);
            context.startService(downloadIntent);

            if (callback != null) {
                callback.onSectionDownloading(getAudioSectionUri());
            }
        } else {
            finish();
        }
    }

    public void startUnzipping() {
        if (Log.EditionLifecycle.infoLoggingEnabled()) {
            Log.EditionLifecycle.i("Zip downloaded: " + getAudioSectionUri());
        }

        // The downloaded callback fires before status 3 is written and before the unzip starts.
        if (callback != null) {
            callback.onSectionDownloaded(getAudioSectionUri());
        }

        // 3: unzipping
        updateStatus(3);

        ContentProviderClient cpc = context.getContentResolver().acquireContentProviderClient(getAudioSectionUri());
        EconomistProvider provider = (EconomistProvider) cpc.getLocalContentProvider();
        Intent unzip = provider.getUnzipIntent(getAudioSectionUri());
        cpc.release();

        // Replaces the completion registration, so this receiver now hears only the unzip-finished
        // action.
        register("uk.co.priraro.actions.UNZIP_FINISHED");
        context.startService(unzip);
    }

    /**
     * Status codes in use are 1 downloading, 2 downloaded, 3 unzipping and 5 unzipped; only 5 also
     * updates the articles.
     */
    private void updateStatus(int status) {
        ContentValues cv = new ContentValues(1);
        cv.put("audio_status", status);
        context.getContentResolver().update(getAudioSectionUri(), cv, null, null);
        // 5: unzipped
        if (5 == status) {
            updatePlaylistStatusOfArticles();
        }
    }

    private void updatePlaylistStatusOfArticles() {
        long sectionId = Query.getSectionId(context, getAudioSectionUri());
        // ID_NOT_FOUND means the section was not found, so no articles are updated.
        if (sectionId != Query.ID_NOT_FOUND) {
            ContentValues cv = new ContentValues(1);
            cv.put("playlist_status", 1);
            // Marks every article of the section with playlist_status 1 in one update keyed by
            // section_id.
            context.getContentResolver().update(Economist.Article.URI, cv, "section_id=?", new String[]{"" + sectionId});
        }
    }

    public void register(String action) {
        try {
            // Unregistering first keeps this receiver bound to a single action at a time; the
            // not-registered exception from the first call is expected and is not logged.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            if (Log.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")) {
                Log.e("Failed to unregister", e);
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        filter.addDataScheme("content");
        // Matches only content Uris on the section's authority whose path starts with the section
        // path, and the broadcast must also carry the audio section MIME type.
        filter.addDataAuthority(getAudioSectionUri().getAuthority(), null);
        filter.addDataPath(getAudioSectionUri().getPath(), PatternMatcher.PATTERN_PREFIX);
        try {
            filter.addDataType("vnd.android.cursor.item/vnd.economist.section.audio");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        context.registerReceiver(this, filter);
    }

    public void onUnzipFinished() {
        if (Log.EditionLifecycle.infoLoggingEnabled()) {
            Log.EditionLifecycle.i("Unzip finished: " + getAudioSectionUri());
        }
        // Status 5 is written before the receivers are released and the callback fires, so
        // listeners already see the playlist update.
        updateStatus(5);
        finish();
        if (callback != null) {
            callback.onSectionUnzipped(getAudioSectionUri());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions are compared without regard to case; other actions are ignored.
        if ("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE".equalsIgnoreCase(action)) {
            // 2: downloaded
            updateStatus(2);
            startUnzipping();
        } else if ("uk.co.priraro.actions.UNZIP_FINISHED".equalsIgnoreCase(action)) {
            onUnzipFinished();
        }
    }

    /**
     * The fields are cleared only when both unregistrations succeed, because an exception skips
     * the rest of the try block.
     */
    public void finish() {
        isActive = false;
        try {
            context.unregisterReceiver(this);
            context.unregisterReceiver(failureReceiver);
            failureReceiver = null;
            receiver = null;
            downloadIntent = null;
        } catch (IllegalArgumentException e) {
            if (Log.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")) {
                Log.e("Failed to unregister", e);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two managers for the same section Uri are equal whatever their state, consistent with
        // hashCode.
        if (o instanceof AudioSectionDownloadManager) {
            return ((AudioSectionDownloadManager) o).getAudioSectionUri().equals(getAudioSectionUri());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getAudioSectionUri().hashCode();
    }

    @Override
    public String toString() {
        return getAudioSectionUri().toString();
    }

    public Uri getAudioSectionUri() {
        return audioSectionUri;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isFailed() {
        return isFailed;
    }
}
