/*
 * Downloads one edition as a chain of stages: manifest zip download, unzip, in-process manifest
 * parsing, advert bundle download, advert unzip, then a bound section download. The chain can be
 * resumed part way. Each stage writes a download_status number (1 to 6) on the edition row, starts
 * or binds a service, and re-registers this object as a receiver for that service's completion
 * broadcast. startDownload reads that status to resume at the matching stage. Two fixed receivers
 * turn HTTP, unzip and parse failure broadcasts into errors. The cancel flag, section counters and
 * advert-unzip guard are shared across stages. Every outcome goes to the optional
 * EditionDownloadLifecycle listener.
 */
package uk.co.priraro.service.lifecycle;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Xml;

import com.priraro.httpservice.HttpService;
import com.priraro.parser.LibraryParser;
import com.priraro.parser.model.Edition;
import com.priraro.persistance.EditionPersistable;
import com.priraro.provider.EconomistUriMatcher;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import uk.co.priraro.Economist;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.provider.EconomistProvider;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.service.SectionDownloadManager;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.Log;

/**
 * Acts both as the receiver for the current stage's single completion filter and as the callback
 * that the bound SectionDownloadManager reports each section's progress to.
 */
public class EditionLifecycle extends BroadcastReceiver implements SectionDownloadManager.SectionDownloadLifecycle {

    /**
     * Error code sent to the listener when an UNZIP_FAILED or PARSING_FAILED broadcast arrives for
     * this edition.
     */
    public static final int FAILURE_UNZIP = 616;
    /**
     * Error code used when in-process manifest parsing throws, and when all sections have ended
     * but at least one of them failed.
     */
    public static final int SECTIONS = 1;

    /**
     * Error code used when the HTTP service broadcasts DOWNLOAD_FAILED.
     */
    public static final int FAILURE = -1;
    public static final int CANCEL = 2;

    /**
     * Content URI of the edition row. Its authority and path scope every content filter. Path
     * segment 1 is parsed as an int date or key, and segment 2 as an Edition.Region name.
     */
    private final Uri workingEdition;
    private final Context context;
    /**
     * Optional listener; every call through it is null-checked, so a run without a listener still
     * works.
     */
    private EditionDownloadManager.EditionDownloadLifecycle lifecycle;
    /**
     * Sections still outstanding. Each section's unzip or error subtracts one, and reaching zero
     * ends the run.
     */
    private int sectionCount = 0;
    private int sectionErrorCount = 0;
    /**
     * Checked between stages. Setting it stops the chain before the next service starts, but does
     * not interrupt a service already running.
     */
    private boolean cancel = false;
    /**
     * Manifest download intent, kept so failureReceiver can tell whether a failure broadcast
     * belongs to it.
     */
    private Intent downloadIntent;
    private SectionServiceConnection mConnection;
    private SectionDownloadManager sectionDownloadManager;
    /**
     * Registered in startDownload for this edition's unzip and parse failure actions, so any match
     * ends the run with FAILURE_UNZIP.
     */
    private BroadcastReceiver unzipFailure = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(intent + " file is corrupted ");
            notifyCallbackOfError(FAILURE_UNZIP);
        }
    };
    /**
     * Receives DOWNLOAD_FAILED for any http URL. It only acts once a manifest download has been
     * started, because downloadIntent is null before that.
     */
    private BroadcastReceiver failureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log.errorLoggingEnabled()) {
                Log.e("Failure receiving " + intent + " ");
                Log.e("Currently dll: " + downloadIntent);
            }
            if (downloadIntent != null) {
                // filterEquals also compares action and component, so the stored intent is changed
                // to the failure action with no component before it is compared with the
                // broadcast.
                downloadIntent.setAction("com.novoda.lib.httpservice.action.DOWNLOAD_FAILED").setComponent(null);
                // A match additionally records the manifest-failure analytics event; either way
                // the edition fails with FAILURE.
                if (downloadIntent.filterEquals(intent)) {

                    Analytics.track().eventManifestDownloadFailed(context, IssueUtils.extractDate(workingEdition));

                    notifyCallbackOfError(FAILURE);
                } else {
                    notifyCallbackOfError(FAILURE);
                }
            }
        }
    };

    /**
     * Makes the advert-unzip stage, and with it the section download, run once per startDownload
     * even if several paths reach it; startDownload resets it.
     */
    private boolean onAdvertUnzipFinishedFirstCall = true;

    public EditionLifecycle(Context context, Uri workingEdition) {
        this.context = context;
        this.workingEdition = workingEdition;
        cancel = false;
    }

    /**
     * Unbinds the section service if a bind was made; the broadcast receivers are left to
     * finish().
     */
    public void onDestroy() {
        if (Log.EditionLifecycle.infoLoggingEnabled()) {
            Log.EditionLifecycle.i("EditionLifecycle is being destroyed");
        }

        if (mConnection != null) {
            context.unbindService(mConnection);
        }
    }

    /**
     * With forceDownload the stored status is never read, so status stays 0 and the run starts
     * again at the manifest download.
     */
    public void startDownload(boolean forceDownload) {
        onAdvertUnzipFinishedFirstCall = true;
        cancel = false;
        int dllStatus = 0;
        if (!forceDownload) {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            dllStatus = Query.getDllStatus(cr, workingEdition);
        }
        if (Log.EditionLifecycle.infoLoggingEnabled()) {
            Log.EditionLifecycle.i("Download request for: " + workingEdition + " with download status " + dllStatus);
        }

        // The "*" glob path with the http scheme matches DOWNLOAD_FAILED for any http URL, not
        // just this edition's.
        IntentFilter failureIntentFilter = new IntentFilter();
        failureIntentFilter.addAction("com.novoda.lib.httpservice.action.DOWNLOAD_FAILED");
        failureIntentFilter.addDataScheme("http");
        failureIntentFilter.addDataPath("*", PatternMatcher.PATTERN_SIMPLE_GLOB);
        context.registerReceiver(failureReceiver, failureIntentFilter);

        IntentFilter unzipFailureIntentFilter = new IntentFilter();
        unzipFailureIntentFilter.addAction("uk.co.priraro.actions.UNZIP_FAILED");
        unzipFailureIntentFilter.addAction("uk.co.priraro.actions.PARSING_FAILED");
        unzipFailureIntentFilter.addDataScheme("content");
        // Authority plus path prefix restrict these failures to this edition's URIs and those
        // below it.
        unzipFailureIntentFilter.addDataAuthority(workingEdition.getAuthority(), null);
        unzipFailureIntentFilter.addDataPath(workingEdition.getPath(), PatternMatcher.PATTERN_PREFIX);
        try {
            unzipFailureIntentFilter.addDataType("vnd.android.cursor.item/vnd.economist.edition.advert");
            unzipFailureIntentFilter.addDataType("vnd.android.cursor.item/vnd.economist.edition");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        context.registerReceiver(unzipFailure, unzipFailureIntentFilter);

        // Resumes after the last recorded stage. For example, stored status 3 (parsing done) calls
        // onParsingFinished, which starts the advert download. Status 6 only tears down receivers,
        // and values outside -1..6 throw.
        switch (dllStatus) {
            case 0:
            case -1:
                startDownloadManifest();
                break;
            case 1:
                onZipDownloaded();
                break;
            case 2:
                onUnzipFinished();
                break;
            case 3:
                onParsingFinished();
                break;
            case 4:
                onAdvertDownloaded();
                break;
            case 5:
                onAdvertUnzipFinished();
                break;
            case 6:
                finish();
                break;
            default:
                throw new IllegalArgumentException("Don't know how to handle " + workingEdition + " with download status: " + dllStatus);
        }
    }

    /**
     * getLocalContentProvider returns the provider object only when it runs in this process, so
     * the cast relies on that.
     */
    private void startDownloadManifest() {
        if (getLifecycle() != null) getLifecycle().onManifestDownloading(workingEdition);

        ContentProviderClient cpc
                = context.getContentResolver().acquireContentProviderClient(workingEdition);
        EconomistProvider provider = (EconomistProvider) cpc.getLocalContentProvider();
        downloadIntent = provider.getSecureDownload(workingEdition);
        // The client is released before the cancel check so a cancelled run does not keep it.
        cpc.release();
        if (cancel) {
            return;
        }
        // Swaps this receiver to DOWNLOAD_COMPLETE on the edition's content URI; onReceive sends
        // non-advert completions to onZipDownloaded.
        register("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE",
                "vnd.android.cursor.item/vnd.economist.edition");

        context.startService(downloadIntent);
    }

    /**
     * Reached from an ADS_ completion broadcast, from startAdvertDownload when there is no bundle,
     * or on resume from status 4. It moves straight on to the advert-unzip stage the first time.
     */
    public void onAdvertDownloaded() {
        if (getLifecycle() != null) getLifecycle().onAdvertDownloaded(workingEdition);
        updateStatus(4);
        if (onAdvertUnzipFinishedFirstCall)
        {
            onAdvertUnzipFinished();
            onAdvertUnzipFinishedFirstCall = false;
        }
    }

    public void onZipDownloaded() {
        if (getLifecycle() != null) getLifecycle().onZipDownloaded(workingEdition);

        Analytics.track().eventManifestDownloaded(context, IssueUtils.extractDate(workingEdition));

        ContentProviderClient cpc
                = context.getContentResolver().acquireContentProviderClient(workingEdition);
        EconomistProvider provider = (EconomistProvider) cpc.getLocalContentProvider();
        Intent unzip = provider.getUnzipIntent(workingEdition);
        cpc.release();
        if (cancel) {
            return;
        }
        // Status 1 is written only once the unzip is certain to start, so a resume from 1 runs the
        // unzip again.
        updateStatus(1);
        // The unzip-finished broadcast leads to onUnzipFinished, which parses the manifest
        // in-process and re-registers for PARSING_FINISHED, which replaces this filter.
        register("uk.co.priraro.actions.UNZIP_FINISHED",
                "vnd.android.cursor.item/vnd.economist.edition");

        context.startService(unzip);
    }

    /**
     * The PARSING_FINISHED filter is registered before the cancel check, so this receiver is
     * swapped even on a cancelled run. The parse itself runs synchronously on the calling thread.
     */
    public void onUnzipFinished() {
        if (getLifecycle() != null) getLifecycle().onUnzipFinished(workingEdition);
        register("uk.co.priraro.actions.PARSING_FINISHED",
                "vnd.android.cursor.item/vnd.economist.edition");
        if (cancel) {
            return;
        }
        updateStatus(2);
        new Intent("uk.co.priraro.actions.PARSE", workingEdition);
        Uri manifest = null;
        try {
            manifest = EconomistUriMatcher.manifestFileFor(workingEdition);
            final InputStream in = context.getContentResolver().openInputStream(manifest);
            LibraryParser parser = new LibraryParser(false);
            try {
                // The manifest is decoded as ISO-8859-1 regardless of any encoding declared in the
                // XML.
                Xml.parse(in, Xml.Encoding.ISO_8859_1, parser.getContentHandler());
            } finally {
                in.close();
            }
            // The basic edition is persisted first (flag false) so the next query can capture
            // which sections it grants.
            final long editionId = Query.getEditionIdFromIssueUri(context, workingEdition);
            new EditionPersistable(context, editionId, false).persist(parser.getBasicEdition());

            // Remember which sections are part of the basic edition before the full edition is persisted
            final Cursor basicSection = context.getContentResolver().query(Economist.Section.URI, new String[]{"content"},
                    "edition_id=? and access<2", new String[]{Long.toString(editionId)}, null);
            // Each content value is wrapped in double quotes to build the IN list. For example,
            // contents a and b give content IN ("a","b") AND access=2.
            final Object[] ids = new Object[basicSection.getCount()];
            int i = 0;
            while (basicSection.moveToNext()) {
                ids[i++] = '"' + basicSection.getString(0) + '"';
            }
            basicSection.close();
            // The full edition rewrites section rows. The update below sets basic sections that
            // now read access=2 back to access 1 and marks them basic=1.
            new EditionPersistable(context, editionId, true).persist(parser.getFullEdition());
            ContentValues values = new ContentValues(2);
            values.put("access", 1);
            values.put("basic", 1);
            context.getContentResolver().update(Economist.Section.URI, values, "content IN (" + TextUtils.join(",", ids) + ") AND access=2", null);
            // Parsing is done here, so the chain moves on directly instead of waiting for a
            // PARSING_FINISHED broadcast.
            onParsingFinished();
        } catch (Exception e) {
            Log.e("Issue parsing XML from ZIP against " + manifest + ": ", e);
            notifyCallbackOfError(SECTIONS);
        }
    }

    /**
     * Counts the edition's sections before binding the section service, so the counters are ready
     * when its callbacks start.
     */
    private void onAdvertUnzipFinished() {
        if (getLifecycle() != null) getLifecycle().onAdvertUnzipped(workingEdition);
        updateStatus(5);
        Uri section = Economist.Section.forEdition(Integer.parseInt(workingEdition.getPathSegments().get(1)));
        setNumberOfSections(section);
        startSectionDownload(section);
    }

    /**
     * Status 3 is written before the cancel check, so a cancelled run resumes at the advert
     * download.
     */
    public void onParsingFinished() {
        if (getLifecycle() != null) getLifecycle().onParsingFinished(workingEdition);
        updateStatus(3);
        if (cancel) {
            return;
        }
        startAdvertDownload();
    }

    /**
     * The subscriber's access to the edition decides whether the full or the basic advert bundle
     * rows are used.
     */
    public void startAdvertDownload() {
        Cursor cur = context.getContentResolver().query(workingEdition, new String[]{"_id"}, null, null, null);
        cur.moveToFirst();
        final long editionId = cur.getLong(0);

        // Requires the application object to be a SubscriberManager.
        boolean isFull = ((SubscriberManager)context.getApplicationContext()).hasAccessToEditionId(editionId);

        cur.close();
        cur = context.getContentResolver().query(Economist.AdBundle.URI, new String[]{"url", "method"}, "edition_id=? AND is_full=?", new String[]{Long.toString(editionId), isFull ? "1" : "0"}, null);
        // With no bundle for this edition and access level, the advert stages are skipped and the
        // chain goes straight to the advert-unzip stage.
        if (cur.getCount() == 0) {
            cur.close();
            onAdvertDownloaded();
            return;
        }

        List<String> segments = workingEdition.getPathSegments();
        int date = Integer.parseInt(segments.get(1));
        // Edition.Region.valueOf throws for a segment that is not an exact constant name.
        Edition.Region reg = Edition.Region.valueOf(segments.get(2));

        File dllpath = new File(FileManager.getEdition(date, reg), "ad");

        // mkdir creates only the final "ad" directory; its result is not checked.
        dllpath.mkdir();
        while (cur.moveToNext()) {
            // Jumping to the last row makes the next moveToNext return false, so exactly one
            // bundle is downloaded, the last row's. With three rows only the third URL is fetched.
            cur.moveToLast();

            String url = cur.getString(0);
            // The HTTP service is addressed by class; the "GET" action and the
            // downloadDirectoryPath extra tell it how to fetch the URL and where to save it.
            Intent syncService = new Intent("GET", Uri.parse(url));
            syncService.setClass(context, HttpService.class);
            syncService.putExtra("downloadDirectoryPath", dllpath.getAbsolutePath());

            context.startService(syncService);
            Uri downloadUri = Uri.parse(dllpath.getAbsolutePath());
            try{
                // Unregistering first makes the file filter below replace the previous stage's
                // filter instead of adding to it.
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e){
                if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")){
                    Log.EditionLifecycle.e("Failed to unregister", e);
                }
            }
            IntentFilter f = new IntentFilter();
            f.addAction("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE");
            f.addDataScheme("file");
            // Completion broadcasts carry file URIs under the ad directory. onReceive then
            // recognises the advert by its ADS_ file name.
            f.addDataPath(downloadUri.getPath(), PatternMatcher.PATTERN_PREFIX);
            context.registerReceiver(this, f);
        }
        cur.close();


    }

    /**
     * Error count resets together with the total so a resumed run starts its tally from zero.
     */
    private void setNumberOfSections(Uri section) {
        sectionCount = Query.getNumberOfSections(context, section);
        sectionErrorCount = 0;
    }

    /**
     * Routes the one stage broadcast this object is currently registered for. The data URI's
     * content type separates edition broadcasts from advert ones.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.EditionLifecycle.infoLoggingEnabled()) {
            Log.EditionLifecycle.i("[" + workingEdition.getPathSegments().get(1) + "]Received action: " + intent + this);
        }
        final String action = intent.getAction();

        final Uri fileUri = intent.getData();
        final String type = context.getContentResolver().getType(fileUri);

        if ("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE".equalsIgnoreCase(action)) {

            // A last path segment such as ADS_full.gzz marks the advert bundle. Any other
            // completion counts as the manifest zip only if the resolver knows its type.
            if (fileUri.getLastPathSegment().matches("ADS_\\w+\\.gzz")) {
                onAdvertDownloaded();
            }
            else  {
                if (type != null) {
                    onZipDownloaded();
                }
            }
        } else if ("uk.co.priraro.actions.UNZIP_FINISHED".equalsIgnoreCase(action)) {

            if (type.equalsIgnoreCase("vnd.android.cursor.item/vnd.economist.edition.advert"))
            {
                // Same once-only guard as onAdvertDownloaded, so the section download is not
                // started twice.
                if (onAdvertUnzipFinishedFirstCall) {
                    onAdvertUnzipFinished();
                    onAdvertUnzipFinishedFirstCall = false;
                }
            }
            else if (type.equalsIgnoreCase("vnd.android.cursor.item/vnd.economist.edition"))
            {
                onUnzipFinished();
            }
        } else if ("uk.co.priraro.actions.PARSING_FINISHED".equalsIgnoreCase(action)) {
            onParsingFinished();
            if (Log.EditionLifecycle.infoLoggingEnabled())
                Log.EditionLifecycle.i("PARSING FINISH, SENDING BROADCAST");
            // Tells listeners the parsed edition can be autosaved; sent only on the broadcast
            // path, not after in-process parsing.
            sendBroadcastForAutosave();
        }
    }

    private void sendBroadcastForAutosave() {
        final Intent intent = new Intent("uk.co.priraro.actions.AUTOSAVE", workingEdition);
        context.sendBroadcast(intent);
    }

    /**
     * The cancel check here is the last point before binding; later cancels are handled in
     * onServiceConnected.
     */
    private void startSectionDownload(Uri section) {
        // A cancel made before this point stops the section download from starting.
        if (cancel) {
            return;
        }
        if (Log.EditionLifecycle.verboseLoggingEnabled()) Log.EditionLifecycle.v("Starting section download for " + section.toString());

        Intent intent = new Intent("uk.co.priraro.actions.DOWNLOAD", section).setClass(context, SectionDownloadManager.class);
        mConnection = new SectionServiceConnection(section);
        // BIND_AUTO_CREATE starts the service if needed; work begins only in onServiceConnected.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Persists the stage number on the edition row so a later startDownload can resume from it.
     */
    private void updateStatus(int status) {
        ContentValues values = new ContentValues(1);
        values.put("download_status", status);
        context.getContentResolver().update(workingEdition, values, null, null);
    }

    /**
     * Keeps at most one stage filter active for this receiver. A missing earlier registration
     * throws "Receiver not registered", which is expected and not logged.
     */
    public void register(String action, String dataType) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")){
                Log.EditionLifecycle.e("Failed to unregister", e);
            }
        }
        IntentFilter f = new IntentFilter();
        f.addAction(action);
        f.addDataScheme("content");
        f.addDataAuthority(workingEdition.getAuthority(), null);
        f.addDataPath(workingEdition.getPath(), PatternMatcher.PATTERN_PREFIX);
        try {
            f.addDataType(dataType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        context.registerReceiver(this, f);
    }

    public void setLifecycle(EditionDownloadManager.EditionDownloadLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public EditionDownloadManager.EditionDownloadLifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onSectionZipDownloaded(Uri section) {
        if (Log.EditionLifecycle.infoLoggingEnabled()) Log.EditionLifecycle.i("section " + section);
        if (getLifecycle() != null) getLifecycle().onSectionZipDownloaded(section);
    }

    /**
     * Example: with 5 sections, 4 unzipped and 1 error, the fifth event brings the count to 0. The
     * run then ends with SECTIONS because sectionErrorCount is 1.
     */
    @Override
    public void onSectionUnzipped(Uri section) {
        sectionCount--;
        if (Log.EditionLifecycle.verboseLoggingEnabled()) {
            Log.EditionLifecycle.v("sectionCount: " + sectionCount
                    + " sectionErrorCount: " + sectionErrorCount);
        }
        if (getLifecycle() != null) getLifecycle().onSectionUnzipped(section);
        if (sectionCount == 0) {

            if (Log.EditionLifecycle.infoLoggingEnabled())
                Log.EditionLifecycle.i("All sections done for " + workingEdition + " with " + sectionErrorCount + " errors ");
            // Receivers are removed and the service unbound before the status is written, so no
            // further stage broadcasts are handled.
            finish();
            if (sectionErrorCount == 0) {
                // Status 6 is stored only when every section succeeded, so a resume after any
                // section error repeats the section stage.
                updateStatus(6);
                if (getLifecycle() != null)
                    getLifecycle().onAllSectionDownloaded(workingEdition);
            } else {
                if (getLifecycle() != null) getLifecycle().onError(workingEdition, SECTIONS);
            }
        }
    }

    /**
     * When the final outstanding section is an error, the listener gets that section's errorCode,
     * not SECTIONS.
     */
    @Override
    public void onError(Uri section, int errorCode) {
        sectionCount--;
        sectionErrorCount++;
        if (Log.EditionLifecycle.verboseLoggingEnabled()) {
            Log.EditionLifecycle.v("sectionCount: " + sectionCount
                    + " sectionErrorCount: " + sectionErrorCount);
        }
        if (sectionCount == 0) {

            if (Log.EditionLifecycle.infoLoggingEnabled())
                Log.EditionLifecycle.i("All sections done for " + workingEdition + " with " + sectionErrorCount + " errors ");
            notifyCallbackOfError(errorCode);
        }
    }

    /**
     * Teardown shared by success and every error path. Unregistering something that was never
     * registered throws and is not logged when it is the "Receiver not registered" case.
     */
    private void finish() {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")){
                Log.EditionLifecycle.e("Failed to unregister", e);
            }
        }
        // An exception from any call in this block skips the calls after it.
        try {
            context.unregisterReceiver(failureReceiver);
            context.unregisterReceiver(unzipFailure);
            if (Log.EditionLifecycle.infoLoggingEnabled()) {
                Log.EditionLifecycle.i("Unregistered successfully");
            }
            if (mConnection != null) {
                context.unbindService(mConnection);
            }
        } catch (Exception e) {
            if (Log.EditionLifecycle.errorLoggingEnabled() && !e.getMessage().contains("Receiver not registered")){
                Log.EditionLifecycle.e("Failed to unregister",e);
            }
        }
    }

    /**
     * Teardown happens before the listener hears of the error, so it may start a new download on
     * the same object.
     */
    private void notifyCallbackOfError(int errorCode) {
        finish();
        if (getLifecycle() != null) getLifecycle().onError(workingEdition, errorCode);
    }

    @Override
    public void onSectionDownloading(Uri section) {
        if (getLifecycle() != null) getLifecycle().onSectionDownloading(section);
    }

    /**
     * If the service is already bound, its download is cancelled now; if binding is still pending,
     * onServiceConnected sees the flag and cancels instead.
     */
    public void cancel() {
        cancel = true;
        if (sectionDownloadManager != null) {
            sectionDownloadManager.cancel();
        }
    }

    /**
     * Carries the section URI from startSectionDownload to the moment the bind completes.
     */
    private class SectionServiceConnection implements ServiceConnection {

        private final Uri section;

        public SectionServiceConnection(Uri section) {
            this.section = section;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder relies on the service running in this process.
            sectionDownloadManager = ((SectionDownloadManager.LocalBinder) service).getService();
            if (cancel) {
                sectionDownloadManager.cancel();
            } else {
                // The callback is added before startDownload so the first section events reach
                // this object.
                sectionDownloadManager.addCallback(EditionLifecycle.this);
                sectionDownloadManager.startDownload(section);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference keeps cancel() from calling a service that has gone.
            sectionDownloadManager = null;
        }

    }
}
