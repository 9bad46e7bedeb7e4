/*
 * Bound and started service that downloads the sections of one edition one after another rather
 * than at once. startDownload queries the sections still to fetch, builds a SectionLifecycle for
 * each and queues its uri, and startNext runs the head of that queue. Each lifecycle reports
 * through a wrapper around the caller's callback, which removes the finished or failed section and
 * starts the next, and the service stops itself once no section is left. activeSections,
 * sectionUris, currectSection and the cancel flag are shared by these steps, and addCallback must
 * be called before a download starts because queuing notifies the callback.
 */
package uk.co.priraro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.EconomistUriMatcher;
import uk.co.priraro.service.lifecycle.SectionLifecycle;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.Log;

/**
 * This class simply maps section lifecycle to sequencial execution
 * instead of asyc flow.
 */
public class SectionDownloadManager extends Service {

    /**
     * Column 0 is _id, read with getLong(0) to build each section uri.
     */
    private static final String[] PROJECTION = new String[] { "_id", "download_status" };
    private final IBinder mBinder = new LocalBinder();
    private SectionDownloadLifecycle callback;
    /**
     * Keyed by section uri; checkIfFinished stops the service when this map is empty.
     */
    private Map<Uri, SectionLifecycle> activeSections;
    private boolean cancel;
    /**
     * Uri of the section startNext last started, used to cancel its lifecycle.
     */
    private Uri currectSection;
    /**
     * Queue in query order; entries leave it only when their section finishes or fails, or on
     * cancel.
     */
    private List<Uri> sectionUris;
    /**
     * Access result of the previous startDownload, used to spot a change in access.
     */
    private boolean isSubscriber;

    public class LocalBinder extends Binder {
        public SectionDownloadManager getService() {
            return SectionDownloadManager.this;
        }
    }

    @Override
    public void onCreate() {
        cancel = false;
        activeSections = new HashMap<Uri, SectionLifecycle>();
        sectionUris = new ArrayList<Uri>();
        currectSection = null;
        super.onCreate();
    }

    /**
     * ensureIntent runs before the data is used, so an intent whose uri is not a dated section
     * listing throws and never reaches startDownload.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        cancel = false;
        if (Log.EditionLifecycle.verboseLoggingEnabled())
            Log.EditionLifecycle.v("Will download all sections for " + intent.getDataString());
        this.ensureIntent(intent);

        String access = intent.getStringExtra("access");
        if (TextUtils.isEmpty(access)) {
            ;
        }
        Uri uri = intent.getData();
        if (Log.EditionLifecycle.verboseLoggingEnabled()) {
            Log.EditionLifecycle.v("SectionDownloadManager onStart : " + uri);
        }
        startDownload(uri);
        super.onStart(intent, startId);
    }

    /**
     * Each queued lifecycle is passed to unregisterReceiver; unregistering one that is not
     * registered throws, and unregisterReceiverSafely swallows that.
     */
    @Override
    public void onDestroy() {
        for (Map.Entry<Uri, SectionLifecycle> efl : activeSections.entrySet()) {
            unregisterReceiverSafely(efl.getValue());
        }
        if (Log.EditionLifecycle.verboseLoggingEnabled())
            Log.EditionLifecycle.v("Being destroyed");
        super.onDestroy();
    }

    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Only sets the flag: the startDownload loop checks it per row, and the next startNext cancels
     * the running section.
     */
    public void cancel() {
        this.cancel = true;
    }

    /**
     * Queues every section under the given uri that still needs downloading
     * and starts the first one.
     */
    public void startDownload(Uri uri) {
        cancel = false;
        // The access check receives the uri with "/section" removed.
        boolean hasAccess = ((SubscriberManager) getApplicationContext())
                .hasAccessToIssueDate(uri.toString().replace("/section", ""));
        if (Log.EditionLifecycle.infoLoggingEnabled())
            Log.EditionLifecycle.i("Downloading section " + uri + " with access: " + hasAccess);
        // When access differs from the last call the uri is dropped from activeSections, so the
        // containsKey check below does not block a new query.
        if (isSubscriber != hasAccess) {
            activeSections.remove(uri);
        }
        isSubscriber = hasAccess;
        if (activeSections.containsKey(uri)) {
            if (Log.EditionLifecycle.infoLoggingEnabled())
                Log.EditionLifecycle.i("Already downloading sections for uri: " + uri);
            return;
        }
        if (Log.EditionLifecycle.verboseLoggingEnabled())
            Log.EditionLifecycle.v("section " + uri + " has access : " + hasAccess);
        Cursor cursor = null;
        try {
            // Subscribers get sections with access>0 and others access<2, both limited to
            // download_status below 2; with access the selection reads "access>0 AND
            // download_status < 2".
            cursor = getContentResolver().query(
                    uri,
                    PROJECTION,
                    (hasAccess ? "access>0" : "access<2") + " AND " + "download_status" + " < "
                            + 2, null, null);
            if (Log.EditionLifecycle.verboseLoggingEnabled())
                Log.EditionLifecycle.v("Count : " + cursor.getCount());
            // A cancel during queuing returns before startNext, and the finally block still closes
            // the cursor.
            while (cursor.moveToNext()) {
                if (cancel)
                    return;
                Uri sectionUri = ContentUris.withAppendedId(uri, cursor.getLong(0));
                SectionLifecycle el = new SectionLifecycle(this, sectionUri);
                el.setCallback(callback);
                if (Log.EditionLifecycle.verboseLoggingEnabled())
                    Log.EditionLifecycle.v("adding section to lifecycle process : " + sectionUri);
                sectionUris.add(sectionUri);
                activeSections.put(sectionUri, el);
                callback.onSectionDownloading(sectionUri);
            }
            // With no rows the queue is empty and startNext starts nothing.
            startNext();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * On cancel, cancels the current lifecycle, drops the whole queue and lets checkIfFinished
     * stop the service; otherwise starts the head of sectionUris, which stays in the list until a
     * callback removes it.
     */
    private void startNext() {
        if (cancel) {
            if (currectSection != null) {
                SectionLifecycle el = activeSections.get(currectSection);
                try {
                    el.cancel();
                } catch (Exception e) {
                    if (Log.errorLoggingEnabled())
                        Log.e("Cancel on the current section");
                }
            }
            sectionUris = new ArrayList<Uri>();
            activeSections.clear();
            currectSection = null;
            checkIfFinished();
        } else {

            Iterator<Uri> i = sectionUris.iterator();
            if ((i.hasNext())) {
                currectSection = i.next();
                SectionLifecycle el = activeSections.get(currectSection);
                if (el != null)
                    el.startDownload();
            }
        }

    }

    /**
     * Lifecycles created after this call receive the wrapper, so queue upkeep runs on each of
     * their completions and errors.
     */
    public void addCallback(SectionDownloadLifecycle lifecycle) {
        this.callback = new SectionDownloadLifecycleWrapper(lifecycle);
    }

    public void ensureIntent(Intent intent) {
        // only the section listing of an edition with a valid date is accepted
        if (EconomistUriMatcher.SECTIONS != new EconomistUriMatcher().match(intent
                .getData()) || !IssueUtils.ensureCorrectDate(intent.getData())) {
            throw new RuntimeException("SectionDownloadManager can't handle: " + intent.getData());
        }
    }

    /**
     * Forwards each event to the caller's callback, adding queue upkeep for unzip and error
     * events.
     */
    private class SectionDownloadLifecycleWrapper implements SectionDownloadLifecycle {

        private SectionDownloadLifecycle wrapped;

        public SectionDownloadLifecycleWrapper(SectionDownloadLifecycle wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public void onSectionZipDownloaded(Uri uri) {
            wrapped.onSectionZipDownloaded(uri);
        }

        /**
         * The section is removed first so that after the last one checkIfFinished sees an empty
         * map and calls stopSelf; the caller is told before startNext moves on.
         */
        @Override
        public void onSectionUnzipped(Uri uri) {
            activeSections.remove(uri);
            sectionUris.remove(uri);
            checkIfFinished();
            wrapped.onSectionUnzipped(uri);
            startNext();
        }

        @Override
        public void onError(Uri uri, int status) {
            if (Log.EditionLifecycle.infoLoggingEnabled())
                Log.EditionLifecycle.e("Error type: " + status + " for " + uri);
            activeSections.remove(uri);
            sectionUris.remove(uri);
            // Resetting download_status to -1 puts the section back under the below-2 filter, so a
            // later startDownload queues it again.
            ContentValues values = new ContentValues(1);
            values.put("download_status", -1);
            getContentResolver().update(uri, values, null, null);
            if (Log.EditionLifecycle.infoLoggingEnabled())
                Log.EditionLifecycle.e(uri + " updated with status: " + -1);

            checkIfFinished();
            startNext();
            wrapped.onError(uri, status);
        }

        @Override
        public void onSectionDownloading(Uri uri) {
            wrapped.onSectionDownloading(uri);

        }

    }

    /**
     * The queue is reset as well, so a later start begins with no stale uris.
     */
    private void checkIfFinished() {
        if (activeSections.isEmpty()) {
            if (Log.EditionLifecycle.infoLoggingEnabled())
                Log.EditionLifecycle.i("Trying to stopSelf");
            sectionUris = new ArrayList<Uri>();
            stopSelf();
        }
    }

    /**
     * Events delivered per section uri; onError and onSectionUnzipped each take the section out of
     * the queue.
     */
    public static interface SectionDownloadLifecycle {
        void onSectionDownloading(Uri uri);

        void onSectionZipDownloaded(Uri uri);

        void onSectionUnzipped(Uri uri);

        void onError(Uri uri, int status);
    }
}
