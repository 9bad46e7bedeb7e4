/*
 * Runs as a queued background job that refreshes the OPDS feed from the active endpoint and then
 * drives the download of one document: the edition named by the intent's editionID query
 * parameter, or else the first document in the manager's list. onHandleWork serialises jobs
 * through busyLock and busyFlag. It claims the flag, starts the asynchronous work in
 * downloadDocument, then blocks until signalCompletion clears the flag. Once the feed callback
 * picks a document, exitAfterDocumentDownload re-checks it every half second on the main looper,
 * requesting the download once and ending the run when the document is downloaded, clearing,
 * stalled or the job is stopped. Push-triggered runs also report each failure reason to analytics.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.PPSafeJobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;

/**
 * A Service to process downloads, optionally with timeouts, to ensure the process completes
 *
 */
public class DownloadService extends PPSafeJobIntentService {
    /**
     * makingProgress compares this against whole seconds elapsed since the progress value last
     * changed, so with 500 ms polls a download may sit unchanged for about 120 polls before it is
     * abandoned.
     */
    private static final int NO_PROGRESS_TIMEOUT = 60;  // Seconds without progress before a download counts as stalled
    /**
     * With a value of 1, startedDownloadingDocument requests the download once; if a later poll
     * still finds the document in state 0 or 1, it returns false and the run aborts.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 1; // Download attempts allowed on one document

    /**
     * Set for each run from the triggered_by_push query parameter; it picks the RequestedBy value
     * passed to the download and gates every analytics failure report.
     */
    private boolean triggeredByPush = false;
    /**
     * Guards busyFlag; waitUntilIdle waits on it and signalCompletion wakes it.
     */
    private ConditionLock busyLock = new ConditionLock();
    /**
     * True while a run is in progress; onHandleWork only returns after it goes back to false.
     */
    private boolean busyFlag = false;
    /**
     * Hex identity hash used only to tag log lines, so lines from different service instances can
     * be told apart.
     */
    private String serviceId = Integer.toHexString(hashCode());
    /**
     * Per-run state, reset at the start of downloadDocument because one instance can handle
     * several intents in turn.
     */
    private int downloadAttempts;
    private Document document;
    private Date lastProgressUnchanged;
    private float lastProgress;
    /**
     * Never reset and starts at zero, so the first periodic progress log is written on the first
     * poll once more than 30 s have passed since boot.
     */
    private long lastProgressReportedTime;

    //Update OPDS, Download the latest document, loop until download resolves or times out
    private void downloadDocument(Uri noFrom)
    {
        String forEdition = null;
        document = null;
        downloadAttempts = 0;
        lastProgressUnchanged = null;
        // -1 makes the first poll see a change unless the document reports exactly -1.
        lastProgress = -1;
        // A null editionID means the callback falls back to the first listed document.
        if (noFrom != null) forEdition = noFrom.getQueryParameter("editionID");
        triggeredByPush = (noFrom != null) && noFrom.getBooleanQueryParameter("triggered_by_push", false);

        final AppDelegate appDelegate = (AppDelegate) Application.delegate();

        if (triggeredByPush)
        {
            // check whether we should trigger background download, depending on the settings and NetworkReachability metrics
            PPLog.Log("DownloadService[%s]: Triggered by push: NetworkReachability:%s AllowMobile:%s AllowWifi:%s",
                    serviceId,
                    NetworkReachability.networkReachabilityState(),
                    appDelegate.allowMobileAutomaticDownloads()?"Y":"N",
                    !appDelegate.allowWifiAutomaticDownloads()?"N":"Y"
            );
            // True, and the run aborts, unless both automatic-download settings are on or the
            // current reachability state is the network type whose setting is on; for example,
            // with only Wifi allowed and the state Wifi, the third clause is false and the
            // download continues.
            boolean canDownloadInPrinciple =
                    (!appDelegate.allowMobileAutomaticDownloads() || !appDelegate.allowWifiAutomaticDownloads()) &&
                            (!appDelegate.allowMobileAutomaticDownloads() || NetworkReachability.networkReachabilityState() != NetworkReachability.State.Mobile) &&
                            (!appDelegate.allowWifiAutomaticDownloads() || NetworkReachability.networkReachabilityState() != NetworkReachability.State.Wifi);

            if (canDownloadInPrinciple)
            {
                PPLog.Log("DownloadService[%s]: Not allowed to use network, aborting", serviceId);
                KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();
                // The run ends here without touching the feed.
                signalCompletion();
                return;
            }
        }

        final String theEdition = forEdition;
        // A null URL from an unparseable endpoint ends the run before any network work.
        final URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (url == null)
        {
            PPLog.Log("DownloadService[%s]: No endpoint found, aborting", serviceId);
            if (triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoEndpoint");
            signalCompletion();
            return;
        }
        PPLog.Log("DownloadService[%s]: Updating OPDS %s", serviceId, url.toString());
        // The update is asynchronous, so downloadDocument returns straight away and it is the
        // second waitUntilIdle in onHandleWork that keeps the job alive until the callback
        // finishes.
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int additions, Exception error) {
                PPLog.Log("DownloadService[%s]: OPDS updated", serviceId);
                // Recorded even when error is non-null; the lookup below still runs against
                // whatever documents the manager already holds.
                appDelegate.setOPDSUpdated(url, error);
                DocumentManager.sharedManager().resumeDownloads();

                Document aDocument = null;
                // With an edition ID the document is found by uuid; without one, index 0 of
                // documents() is taken, and an empty list leaves aDocument null.
                if (theEdition != null)
                    aDocument = DocumentManager.sharedManager().documentWithUuid(theEdition);
                else if (DocumentManager.sharedManager().documents().size() > 0)
                {
                    PPLog.Log("DownloadService[%s]: No edition ID specified, fetching latest document", serviceId);
                    aDocument = DocumentManager.sharedManager().documents().get(0);
                }
                // Only this check decides whether to download; the branches below it merely choose
                // the log text and the analytics reason.
                if (PPDocumentUtils.canDownloadAutomatically(aDocument))
                {
                    PPLog.Log("DownloadService[%s]: Automatically downloading edition '%s'", serviceId, aDocument.uuid());
                    document = aDocument;
                    // This first check runs on the callback's thread; later checks are posted to
                    // the main looper.
                    exitAfterDocumentDownload();
                }
                else
                {
                    if (aDocument == null)
                    {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, theEdition != null ? theEdition : "(null)", "could not be found");
                        if (triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoDocument");
                    }
                    else if (aDocument.state() == 5) // downloaded
                    {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, aDocument.uuid(), "is already downloaded");
                        if (triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoNewDocument");
                    }
                    else if (aDocument.requiresAuthorisation())
                    {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s (%s preview)", serviceId, aDocument.uuid(), "access denied", PPDocumentUtils.hasPreview(aDocument)?"has":"no");
                        if (triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("FailedToAuth");
                    }
                    else {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, aDocument.uuid(), "unknown error");
                        if (triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("Unknown");
                    }
                    // Every case that is not downloaded automatically ends the run here.
                    signalCompletion();
                }

            }
        });
    }


    /**
     * The Uri's query parameters drive the whole run; every call uses the same job ID and service
     * class, so they share one work queue.
     */
    public static void enqueueWork(final Context context, final Uri data) {
        PPLog.Log("DownloadService: enqueueWork: %s", data);
        JobIntentService.enqueueWork(context, DownloadService.class, 102, new Intent(context, DownloadService.class).setData(data));

    }

    // Continue trying to download the single listed document, or fail and then quit. This will end
    // just as soon as we have something, rather than waiting for a full download
    private void exitAfterDocumentDownload()
    {
        // If we have no document (update failed to find the specified doc), or the doc is downloaded
        if (document == null)
        {
            // The branches are checked in this order on every poll, so a document that has reached
            // state 5 ends the run before any attempt or stall check.
            PPLog.Log("DownloadService[%s]: No document, aborting", serviceId);
            if (triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("DownloadAborted");
            signalCompletion();
        }
        else if (document.state() == 5)
        {
            PPLog.Log("DownloadService[%s]: Downloaded %s, finished", serviceId, document.uuid());
            signalCompletion();
        }
        // If the doc is clearing
        else if (document.state() == 6)
        {
            PPLog.Log("DownloadService[%s]: Document %s is clearing, aborting", serviceId, document.uuid());
            signalCompletion();
        }
        else if (!startedDownloadingDocument())
        {
            // We were unable to start downloading the document for some reason...give up
            PPLog.Log("DownloadService[%s]: Unable start downloading document %s, aborting", serviceId, document.uuid());
            // Reached when the attempt limit is used up or the download request threw.
            signalCompletion();
        }
        else if (!makingProgress())
        {
            // We made no progress after a number of seconds set by NO_PROGRESS_TIMEOUT
            PPLog.Log("DownloadService[%s]: Stalled %s, aborting", serviceId, document.uuid());
            // makingProgress only returns false once progress has been unchanged for
            // NO_PROGRESS_TIMEOUT seconds.
            signalCompletion();
        }
        else if (isStopped())
        {
            // isStopped is the JobIntentService flag set when the system stops the current work.
            PPLog.Log("DownloadService[%s]: suspending because job reports stopped", serviceId);
            signalCompletion();
        }
        else    // If we need to we wait before trying again
        {
            // Write anything that's not gone through a progress change delegate to the log periodically
            if (lastProgressUnchanged == null && (SystemClock.elapsedRealtime() - lastProgressReportedTime) > 30000) {
                // Logs only while progress is not marked as stuck, and at most once every 30 s.
                PPLog.Log("DownloadService[%s]: Downloading %s, state: %d, progress: %f", serviceId, document.uuid(), document.state(), document.downloadProgress());
                lastProgressReportedTime = SystemClock.elapsedRealtime();
            }
            // A false busyFlag means completion was already signalled (for example from
            // onDestroy), so polling stops instead of re-posting.
            if (busyFlag)
                new Handler(Looper.getMainLooper()).postDelayed(this::exitAfterDocumentDownload, 500);
            else
                PPLog.Log("DownloadService[%s]: suspending because job was stopped", serviceId);
        }
    }

    /**
     * For example, with progress stuck at 0.4: the first unchanged poll stores the time and
     * returns true, later polls keep returning true, and the first poll at least 60 s after the
     * stored time returns false; any change to the value clears the stored time.
     */
    private boolean makingProgress() {
        // If we made progress just now, reset
        if (lastProgress != document.downloadProgress())
        {
            lastProgressUnchanged = null;
            lastProgress = document.downloadProgress();
        }
         // If we've been stuck at the same progress point for a while, exit
        else if (lastProgressUnchanged == null)
            lastProgressUnchanged = new Date();
        else
        {
            // Integer division truncates, so 59.9 s counts as 59 and does not yet trip the
            // timeout.
            long progressUnchangedSeconds = (new Date().getTime() - lastProgressUnchanged.getTime()) / 1000;
            if (progressUnchangedSeconds >= NO_PROGRESS_TIMEOUT)
            {
                PPLog.Log("DownloadService[%s]: Reached no progress download timeout (%d seconds) for %s ", serviceId, progressUnchangedSeconds, document.uuid());
                return false;
            }
        }
        // For the first time, we don't YET know if we're making progress, only return false if we know we've ALREADY failed
        return true;
    }

    /**
     * Can be called more than once; extra calls just clear an already-clear flag and wake no one.
     */
    private void signalCompletion()
    {
        try {
            busyLock.lock();
            busyFlag = false;
            busyLock.signalAll();
        } finally {
            busyLock.unlock();
        }
    }

    private boolean startedDownloadingDocument()
    {
        try
        {
            // Only states 0 and 1 trigger a request; in any other state this returns true without
            // downloading, so the poll carries on watching progress.
            if (document.state() == 0 || document.state() == 1)
            {
                if (downloadAttempts >= MAX_DOWNLOAD_ATTEMPTS)
                {
                    PPLog.Log("DownloadService[%s]: Reached max download attempts (%d) for %s ", serviceId, downloadAttempts, document.uuid());
                    return false;
                }
                else
                    downloadAttempts++;
                PPLog.Log("DownloadService[%s]: Downloading %s", serviceId, document.uuid());
                if (triggeredByPush)
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.Push);
                else
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
            }
        }
        catch (Exception e)
        {
            // Any exception from reading the state or starting the download counts as a failure to
            // start.
            PPLog.Log("DownloadService[%s]: Download error: %s ", serviceId, e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Blocks until no run is busy, then sets the flag to finishedWithBusy: true claims the service
     * for a new run, while false waits for the current run to end and leaves the flag clear.
     */
    private void waitUntilIdle(boolean finishedWithBusy)
    {
        try {
            busyLock.lock();
            while(busyFlag)
                busyLock.await();
        }
        finally {
            busyFlag = finishedWithBusy;
            busyLock.unlock();
        }
    }

    @Override
    // Traces are helpful in tracking service life time.
    public void onCreate() {
        super.onCreate();
        PPLog.Log("DownloadService[%s]: Service created", serviceId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("DownloadService[%s]: Service finished", serviceId);
        // Releases a worker thread still blocked in waitUntilIdle(false) when the service is torn
        // down.
        signalCompletion();
    }

    @Override
    // serialise the work happening so only one download runs at a time
    protected void onHandleWork(@NonNull Intent intent) {

        long timeNow = SystemClock.elapsedRealtime();
        PPLog.Log("DownloadService[%s]: onHandleWork: %s", serviceId, intent);
        // Claims the busy flag, first waiting out any run still in progress on this instance.
        waitUntilIdle(true);
        try {
            // Returns once the feed update has been queued; the real work happens in callbacks.
            downloadDocument(intent.getData());
        }
        catch (Exception e)
        {
            PPLog.Log("DownloadService[%s]: failed with exception %s", serviceId, e.toString());
            // Clears the flag after a synchronous failure so the wait below cannot block forever.
            signalCompletion();
        }
        // Blocks until one of the completion paths calls signalCompletion.
        waitUntilIdle(false);

        PPLog.Log("DownloadService[%s]: work handled in %d sec", serviceId, (SystemClock.elapsedRealtime() - timeNow) / 1000);
    }
}
