/*
 * Runs audio downloads for an edition's sections as an Android service, one section at a time, and
 * reports progress through a notification, an optional callback and local broadcasts. A start
 * intent or a bound caller reaches startDownload, which queries the content provider for eligible
 * sections. One AudioSectionDownloadManager is queued per section, and startNextDownload polls
 * them one by one. Section managers report back through audioDownloadLifecycle, which either
 * advances the queue or ends the batch. Errors are retried up to three times, waiting on a Wi-Fi
 * ping or a delayed error that a connectivity change can cancel. After that the batch is stopped,
 * counters are reset and the service stops itself.
 */
package uk.co.priraro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.lifecycle.AudioDownloadNotifier;
import uk.co.priraro.service.lifecycle.AudioSectionDownloadManager;
import uk.co.priraro.service.progressbar.OnProgressCallback;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;

public class AudioDownloadManager extends Service {

    /**
     * Error types passed to onError; updateAudioSectionStatus writes audio_status -1 for
     * AUDIO_ERROR_CANCELED and 0 for every other type.
     */
    public static final int AUDIO_ERROR_CANCELED = 123;
    public static final int AUDIO_ERROR_LOW_MEMORY = 999;
    public static final int AUDIO_ERROR_REMOVED = 432;
    private static final String AUDIO_SECTION_EXTRA = "uk.co.priraro.extras.AUDIO_SECTION";

    /**
     * Twenty seconds between posting a delayed error and delivering it to onError, giving
     * connectivity a chance to return first.
     */
    private static final long OFFLINE_RETRY_DELAY = 20 * 1000L;
    private static final String EDITION_ID = "editionId";
    public static final String ACTION_DOWNLOAD_ALL_AUDIO_SECTIONS = AudioDownloadManager.class.getPackage().getName() + ".ACTION_DOWNLOAD_ALL_AUDIO_SECTIONS";
    /**
     * Created on the thread that constructs the service; receives messages sent through canceller
     * and also runs the posted DelayedError runnable.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Log.infoLoggingEnabled()) Log.i("Received ping back from Audio Download actor " + msg);
            // Overwritten by each incoming message, so cancel() replies to the most recent sender,
            // or to null if that sender set no replyTo.
            who = msg.replyTo;
            super.handleMessage(msg);
        }
    };

    /**
     * Acts only while a delayed error is pending. On a successful ping it drops that error and
     * then restarts on Wi-Fi or fails the section on mobile data; on any other connection type the
     * error is already removed and nothing further runs.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (delayedErrorPosted) {
                NetUtils.isOnline(context, false, new PingUtil.OnPingResultListener() {
                    @Override
                    public void onPingSuccess() {
                        // Checked again because the ping answers asynchronously; the delayed error
                        // may have run or been cleared since the outer check.
                        if (delayedErrorStillPosted()) {
                            handler.removeCallbacks(delayedError);
                            delayedErrorPosted = false;
                            if (NetUtils.isOnWifi(getApplicationContext())) {
                                if (Log.verboseLoggingEnabled()) Log.v("Wi-Fi is back Online! Re-starting audio download");
                                // Reuses the uri and receiver stored by the last startDownload
                                // call.
                                startDownload(uri, progressReceiver);
                            } else if (NetUtils.isOn3G(context)) {
                                if (Log.verboseLoggingEnabled()) Log.v("Online but 3G! Canceling download");
                                // Section and type are the ones postDelayedError stored in
                                // delayedError.
                                sectionFailed(delayedError.errorSection, delayedError.errorType);
                                Toast.makeText(getApplicationContext(), R.string.toast_block_audio_on_3g, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    private boolean delayedErrorStillPosted() {
                        return delayedErrorPosted;
                    }

                    @Override
                    public void onPingFail() {
                        // do nothing
                    }
                });
            }
        }
    };
    /**
     * Retry budget per batch, counted in downloadRetries and zeroed by resetManagerStats.
     */
    private static final int MAX_FAILURE_BEFORE_STOP = 3;
    /**
     * True from postDelayedError until the runnable runs, connectivity returns, or stopDownload
     * clears it.
     */
    private boolean delayedErrorPosted;
    private OnProgressCallback onProgressCallback;
    /**
     * Holds sections still waiting; the polled one moves to currentlyDownloading and is no longer
     * in the queue.
     */
    ConcurrentLinkedQueue<AudioSectionDownloadManager> downloadQueue;
    /**
     * True only inside stopDownload, so the onError calls made there skip retries and
     * sectionFailed does not start a nested stop.
     */
    private boolean stoppingDownload;
    /**
     * Last requested URI and progress receiver, reused when a retry restarts the download.
     */
    private Uri uri;
    private ResultReceiver progressReceiver;
    private static final String TAG = AudioDownloadManager.class.getSimpleName();


    /**
     * Extra key for the progress percentage, used as spelled.
     */
    public static final String DOWLOAD_PROGRESS = "DOWNLOAD_PROGRESS";

    /**
     * Sections that reached the unzipped stage in the current batch.
     */
    private int finished = 0;

    /**
     * Gives in-process clients a direct reference to the running service.
     */
    public class LocalBinder extends Binder {
        public AudioDownloadManager getService() {
            return AudioDownloadManager.this;
        }
    }

    /**
     * Stores the URI as a string extra that onStart parses back.
     */
    static public Intent getIntentToDownloadSection(Context context, Uri sectionToDownload) {
        Intent intent = new Intent(context, AudioDownloadManager.class);
        intent.putExtra(AUDIO_SECTION_EXTRA, sectionToDownload.toString());
        return intent;
    }

    /**
     * Carries the edition id that onStartCommand passes to downLoadAllAudio.
     */
    public static Intent getIntentToDownloadAllAudio(Context context, String editionId) {
        Intent intent = new Intent(context, AudioDownloadManager.class);
        intent.setAction(ACTION_DOWNLOAD_ALL_AUDIO_SECTIONS);
        intent.putExtra(EDITION_ID, editionId);
        return intent;
    }

    public static Intent getIntentToCancelAudioDownload(Context context) {
        Intent intent = new Intent(context, AudioDownloadManager.class);
        intent.setAction(ACTION_CANCEL_AUDIO_DOWNLOAD);
        return intent;
    }

    public final static String ACTION_FINISHED_AUDIO_DOWNLOAD = AudioDownloadManager.class.getPackage().getName() + ".ACTION_FINISHED_AUDIO_DOWNLOAD";
    public final static String ACTION_CANCEL_AUDIO_DOWNLOAD = AudioDownloadManager.class.getPackage().getName() + ".ACTION_CANCEL_AUDIO_DOWNLOAD";
    public final static String ACTION_UPDATE_PROGRESS_BAR = AudioDownloadManager.class.getPackage().getName() + ".ACTION_UPDATE_PROGRESS_BAR";

    private final IBinder mBinder = new AudioDownloadManager.LocalBinder();

    /**
     * Has no target component; it is sent through LocalBroadcastManager with a 0 to 100
     * percentage.
     */
    public static Intent getIntentToUpdateProgressBar(Context context, int progress) {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_PROGRESS_BAR);
        intent.putExtra(DOWLOAD_PROGRESS, progress);
        return intent;
    }

    /**
     * Total sections queued in the current batch, incremented in prepareDownloadQueue and used as
     * the progress denominator.
     */
    private int downloading = 0;
    private int failed = 0;
    private Messenger who = null;

    /**
     * Handed to every section manager so it can message the handler.
     */
    private Messenger canceller = new Messenger(handler);
    private IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private AudioSectionDownloadManager currentlyDownloading;
    private AudioDownloadNotifier notification;
    /**
     * A single reusable runnable; postDelayedError overwrites its section and type before each
     * post.
     */
    private DelayedError delayedError = new DelayedError(this);

    /**
     * Taken from the last row read in prepareDownloadQueue and reported to analytics when a batch
     * completes.
     */
    private String issueDate;

    public String getIssueDate() {
        return issueDate;
    }

    @Override
    public void onCreate() {
        // The queue must exist before any start intent or connectivity event uses it.
        downloadQueue = new ConcurrentLinkedQueue<AudioSectionDownloadManager>();
        registerReceiver(connectivityReceiver, connectivityFilter);
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (Log.infoLoggingEnabled()) Log.i("onStart AudioDownloadManager -> " + intent);

        if (intent != null && intent.hasExtra(AUDIO_SECTION_EXTRA)) {
            String section = intent.getStringExtra(AUDIO_SECTION_EXTRA);
            if (section != null) {
                startDownload(Uri.parse(section), null);
            }
        }
    }

    /**
     * One intent can carry a section extra and also an action, so both paths are checked.
     * START_NOT_STICKY means the system will not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        if (intent != null) {
            android.util.Log.d(TAG, "on start command");
            if(ACTION_DOWNLOAD_ALL_AUDIO_SECTIONS.equals(intent.getAction())){
                String editionId = intent.getStringExtra(EDITION_ID);
                downLoadAllAudio(editionId);
            }
            if (ACTION_CANCEL_AUDIO_DOWNLOAD.equals(intent.getAction())) {
                try {
                    cancel();
                } catch (RemoteException e) {
                    Log.e("Error Cancel", e);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (Log.infoLoggingEnabled()) Log.i("onDestroy AudioDownloadManager");
        // Removes any pending delayed error so it cannot run after the service is gone.
        handler.removeCallbacks(delayedError);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onLowMemory() {
		// Ends the whole batch; every section gets the low-memory type, so its status is reset to
		// 0.
		stopDownload(AUDIO_ERROR_LOW_MEMORY);
		super.onLowMemory();
	}
	
	
	/**
	 * Stores the request for retries, builds queue entries for eligible sections not already
	 * present, and starts one if idle. With a null uri only the stored fields change. The cursor
	 * is closed in finally even if queue building throws.
	 */
	public void startDownload(Uri uri, ResultReceiver progress) {
	    this.uri = uri;
	    progressReceiver = progress;
	    
        if (Log.infoLoggingEnabled()) {
            Log.i("Received intention to download audio for URI " + uri);
            Log.i("Current in queue: " + downloadQueue);
            Log.i("Currently downloading: " + currentlyDownloading);
        }
        
        if (uri != null) {
            Cursor sections = null;
            try {
                sections = getSectionsToDownload(uri);
                prepareDownloadQueue(sections, progress);
                startNextDownload();
            } finally {
                if (sections != null)
                    sections.close();
            }
        }
        
	}

    /**
     * Resets audio_status to 0 on rows at or below 0 that pass the access-level selection, so
     * sections marked -1 by a cancel fall back into the query range. The URI ends in "section",
     * which is not numeric, so the whole edition is queried.
     */
    private void downLoadAllAudio(String editionId) {
        Uri sectionUri = Uri.parse("content://uk.co.priraro/edition");
        sectionUri = sectionUri.buildUpon().appendPath(editionId).appendPath("section").build();
        String selection = Query.getAccessLevelSelectionForSection(this, sectionUri.toString());
        ContentValues cv = new ContentValues();
        cv.put("audio_status", 0);
        getContentResolver().update(sectionUri, cv, selection+" AND "+"audio_status"+"<=0", null);
        startDownload(sectionUri,null);
    }




    /**
     * Selects rows with audio present, audio_status strictly between -1 and 5, and edition_id
     * equal to path segment 1. For .../edition/E/section that segment is E; a URI with fewer than
     * two segments throws. Column 0 is code and column 1 is publication_date.
     */
    private Cursor getSectionsToDownload(Uri uri) {
        StringBuilder selection = new StringBuilder("audio")
                .append(" NOT NULL AND ")
                .append("audio_status").append(" < ?").append(" AND ")
                .append("audio_status").append(" > ?").append(" AND ")
                .append("edition_id").append("=?");
        List<String> selectionArg = new ArrayList<String>(Arrays.asList(Integer.toString(5),
                        Integer.toString(-1),
                        uri.getPathSegments().get(1)));

        // A numeric last segment narrows the query to one section, e.g. .../edition/E/section/42
        // adds section._id=42.
        if (shouldAddSectionId(uri)) {
            selection.append(" AND section._id=?");
            selectionArg.add(uri.getLastPathSegment());
        }
        return getContentResolver().query(Uri.parse("content://uk.co.priraro/issue_edition_section"),
                new String[]{"code", "publication_date"},
                selection.toString(),
                selectionArg.toArray(new String[0]),
                null);
    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-numeric text, so only a
     * parseable last segment returns true.
     */
    private boolean shouldAddSectionId(Uri uri) {
        boolean result = false;
        try {
            Long.parseLong(uri.getLastPathSegment());
            result = true;
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Builds one Issue URI per row as <publication_date>/audio/<code> and counts every section it
     * adds in downloading.
     */
    private void prepareDownloadQueue(Cursor sections, ResultReceiver progress) {
        Uri section;
        while(sections.moveToNext()) {
            issueDate = ""+sections.getInt(1);
            section = Economist.Issue.URI.buildUpon()
                    .appendPath(issueDate)
                    .appendPath("audio")
                    .appendPath(sections.getString(0))
                    .build();
            // isFailed() ignores the row, so while the current section is failed no row is queued;
            // that section is restarted by startNextDownload instead.
            if (!isInQueue(section) && !isDownloading(section) && !isFailed()) {
                if (Log.infoLoggingEnabled()) Log.i("Downloading audio section: " + section);
                downloading++;
                downloadQueue.add(new AudioSectionDownloadManager(getApplicationContext(), section, audioDownloadLifecycle, progress, canceller));
            } else {
                if (Log.infoLoggingEnabled()) Log.i("Already downloading audio section: " + section);
            }
        }
    }

    /**
     * Linear scan comparing by URI equality.
     */
    private boolean isInQueue(Uri section) {
        boolean isInQueue = false;
        Iterator<AudioSectionDownloadManager> iterator = downloadQueue.iterator();
        
        while (iterator.hasNext()) {
            if (iterator.next().getAudioSectionUri().equals(section)) {
                isInQueue = true;
                break;
            }
        }
        
        return isInQueue;
    }
    
    /**
     * True only while the current manager reports itself active.
     */
    public boolean isDownloading() {
        return (currentlyDownloading != null && currentlyDownloading.isActive());
    }
    
    private boolean isDownloading(Uri section) {
        return isDownloading() && currentlyDownloading.getAudioSectionUri().equals(section);
    }
    
    private boolean isFailed() {
        return (currentlyDownloading != null && currentlyDownloading.isFailed());
    }

    /**
     * Does nothing while a section is active. A failed current section is restarted before the
     * queue advances. onStartDownloading, which creates the notification, fires only for a batch's
     * first section, since resetManagerStats nulls currentlyDownloading; later sections send
     * onUpdate.
     */
    private void startNextDownload() {
        AudioSectionDownloadManager asdm;
        
        if (!isDownloading()) {
            if (isFailed()) {
                currentlyDownloading.startDownload();
                audioDownloadLifecycle.onUpdate(downloading);
            } else if (!downloadQueue.isEmpty()) {
                asdm = downloadQueue.poll();
                if (currentlyDownloading != null) {
                    audioDownloadLifecycle.onUpdate(downloading);
                } else {
                    audioDownloadLifecycle.onStartDownloading(downloading, asdm.getAudioSectionUri());
                }
                asdm.startDownload();
                currentlyDownloading = asdm;
            }
        }
    }
    
    /**
     * Counts retries across all sections of a batch, not per section.
     */
    private int downloadRetries = 0;

    /**
     * Receives events from the section managers, forwards them to the notification, callback and
     * broadcasts, and drives the queue.
     */
    private AudioDownloadLifecycle audioDownloadLifecycle = new AudioDownloadLifecycle() {

        @Override
        public void onStartDownloading(int total, Uri section) {
            if (Log.verboseLoggingEnabled()) Log.v(downloading  + " sections qued to download");
            
            // A new notifier per batch; the other events null-check it because resetManagerStats
            // clears it.
            notification = new AudioDownloadNotifier(AudioDownloadManager.this);
            notification.onStartDownloading(total, section);
            if (onProgressCallback != null) onProgressCallback.onStartDownloading(total);
        }
        
        @Override
        public void onUpdate(int total) {
            if (notification != null)
                notification.onUpdate(total);
            updateCallback();
        }

        @Override
        public void onSectionDownloading(Uri section) {
            if (Log.verboseLoggingEnabled()) Log.v("Starting audio download section for: " + section);
            
            if (notification != null)
                notification.onSectionDownloading(section);
            
            updateCallback();
        }

        @Override
        public void onSectionDownloaded(Uri section) {
            if (Log.verboseLoggingEnabled()) Log.v("Finished audio download section for: " + section);

            if (notification != null)
                notification.onSectionDownloaded(section);

            updateCallback();
        }

        @Override
        public void onSectionUnzipped(Uri section) {
            if (Log.verboseLoggingEnabled()) Log.v("Finished audio unzipping section for: " + section);
            
            // A section counts as done only after unzipping, not after its download.
            finished++;
            if (notification != null) 
                notification.onSectionUnzipped(section);
            updateCallback();
            
            // An empty queue means this was the last section, so the batch ends; otherwise the
            // next one starts.
            if (downloadQueue.isEmpty()) {
                Analytics.track().eventAudioDownloaded(AudioDownloadManager.this, issueDate);
                finish();
            } else {
                startNextDownload();
            }
        }

        // Tries a retry first; sectionFailed runs only when downloadRetry declines, because the
        // budget is spent or a stop is running.
        @Override
        public void onError(Uri section, int type) {
            if (Log.errorLoggingEnabled()) Log.e("Error " + type + " while downloading " + section);

            if (!downloadRetry(section, type)) {
                sectionFailed(section, type);
            }
        }

        @Override
        public void onLifecycleFinished() {
            if (Log.verboseLoggingEnabled()) Log.v("Audio download lifecycle finished! total: " + downloading + " | finished: " + finished + "  | failed: " + failed);
            
            if (notification != null)
                notification.onLifecycleFinished();
            
            if (onProgressCallback != null) onProgressCallback.onFinished();
            LocalBroadcastManager.getInstance(AudioDownloadManager.this)
                    .sendBroadcastSync(new Intent(ACTION_FINISHED_AUDIO_DOWNLOAD));
        }
    };

    /**
     * Returns true once a retry is scheduled, and spends budget even if the ping then fails. A
     * delayed error later calls onError again and spends another retry. With three allowed, the
     * fourth error in a batch goes to sectionFailed. A successful ping reruns startDownload, whose
     * startNextDownload restarts the failed section.
     */
    private boolean downloadRetry(final Uri errorSection, final int errorType) {
        boolean retrying = false;

        if (downloadRetries < MAX_FAILURE_BEFORE_STOP && !stoppingDownload) {
            if (Log.verboseLoggingEnabled()) Log.v("Retrying audio download");
            retrying = true;
            downloadRetries++;

            if (NetUtils.isOnWifi(this)) {
                NetUtils.isOnline(this, false, new PingUtil.OnPingResultListener() {
                    @Override
                    public void onPingSuccess() {
                        startDownload(AudioDownloadManager.this.uri,
                                AudioDownloadManager.this.progressReceiver);
                    }

                    @Override
                    public void onPingFail() {
                        postDelayedError(errorSection, errorType);
                    }
                });
            } else {
                postDelayedError(errorSection, errorType);
            }
        }

        return retrying;
    }

    /**
     * Removing before posting keeps a single delayed error pending, carrying the latest section
     * and type.
     */
    private void postDelayedError(Uri errorSection, int errorType) {
        delayedError.errorSection = errorSection;
        delayedError.errorType = errorType;
        handler.removeCallbacks(delayedError);
        handler.postDelayed(delayedError, OFFLINE_RETRY_DELAY);
        delayedErrorPosted = true;

        if (Log.verboseLoggingEnabled()) Log.v("Posting delayed error");
    }

    /**
     * Holds an explicit manager reference instead of being an inner class.
     */
    private static class DelayedError implements Runnable {
        private final AudioDownloadManager manager;
        public int errorType;
        public Uri errorSection;

        public DelayedError(AudioDownloadManager manager) {
            this.manager = manager;
        }
        @Override
        public void run() {
            if (Log.verboseLoggingEnabled()) Log.v("Running with error " + errorType + " for " + errorSection);
            // Cleared before calling onError, so a new postDelayedError triggered inside onError
            // can set it again.
            manager.delayedErrorPosted = false;
            manager.audioDownloadLifecycle.onError(errorSection, errorType);
        }
        
    }

    /**
     * Adds batch-level events to the per-section lifecycle.
     */
    public interface AudioDownloadLifecycle extends AudioSectionDownloadManager.AudioSectionDownloadLifecycle {
        void onLifecycleFinished();

        void onStartDownloading(int total, Uri section);

        void onUpdate(int total);
    }

    /**
     * Finishes the current manager and every queued one, reporting errorType for each through
     * onError. Because stoppingDownload is set, each report goes straight to sectionFailed without
     * retry, then finish() stops the service.
     */
    protected void stopDownload(final int errorType) {
        stoppingDownload = true;
        handler.removeCallbacks(delayedError);
        delayedErrorPosted = false;
        if (currentlyDownloading != null) {
            currentlyDownloading.finish();
            audioDownloadLifecycle.onError(currentlyDownloading.getAudioSectionUri(), errorType);
        }
        
        // tell all others they can't continue
        while (!downloadQueue.isEmpty()) {
            AudioSectionDownloadManager asdm = downloadQueue.poll();
            asdm.finish();
            audioDownloadLifecycle.onError(asdm.getAudioSectionUri(), errorType);
        }

        stoppingDownload = false;
        finish();
    }
    
    /**
     * Sends an empty message to the last messenger that contacted the handler, if any, then stops
     * everything as cancelled so affected sections get audio_status -1.
     */
    public void cancel() throws RemoteException {
        if (who != null) {
            if (Log.infoLoggingEnabled()) Log.i("Cancelling Audio download");
            who.send(Message.obtain());
        } else {
            if (Log.infoLoggingEnabled()) Log.i("Download service is unavailable... ");
        }

        stopDownload(AUDIO_ERROR_CANCELED);
    }
    
    /**
     * Order matters: onLifecycleFinished still needs the notification, which resetManagerStats
     * then nulls before stopSelf.
     */
    private void finish() {
        audioDownloadLifecycle.onLifecycleFinished();
        if (Log.infoLoggingEnabled()) Log.i("Trying to finish AudioDownloadService");
        resetManagerStats();
        stopSelf();
    }

    /**
     * Pushes current progress at once when a batch is counted; the callback is invoked unchecked,
     * so it must be non-null whenever downloading is above zero.
     */
    public void setOnProgressCallback(OnProgressCallback callback) {
        this.onProgressCallback = callback;
        if (downloading > 0) callback.onUpdate(getFinished(), downloading);
    }

    /**
     * Percentage uses integer division: 1 finished and 1 failed out of 3 gives (2*100)/3 = 66.
     */
    private void updateCallback() {
        if (onProgressCallback != null) onProgressCallback.onUpdate(getFinished(), downloading);

        int progress = 0;

        if (downloading > 0) {
            progress = (getFinished() * 100) / downloading;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(
                getIntentToUpdateProgressBar(AudioDownloadManager.this, progress));
    }

    /**
     * Returns the service to its idle state so the next batch starts with a fresh notification and
     * retry budget.
     */
    private void resetManagerStats() {
        downloading = 0;
        finished = 0;
        failed = 0;
        downloadRetries = 0;
        currentlyDownloading = null;
        notification = null;
    }
    
    /**
     * Failed sections count as finished for progress, so 3 unzipped plus 1 failed out of 4 reports
     * 100.
     */
    private int getFinished() {
        return this.finished + this.failed;
    }

    /**
     * Records the failure, updates the stored status and progress, then, outside stopDownload,
     * releases the matching current manager and stops the whole batch with AUDIO_ERROR_REMOVED.
     * One failure therefore ends every queued section.
     */
    private void sectionFailed(Uri section, int errorType) {
        failed++;
        long sectionId = Query.getSectionId(getContentResolver(), section);
        
        // ID_NOT_FOUND means no section row matched, so there is no status to reset.
        if (sectionId != Query.ID_NOT_FOUND) {
            updateAudioSectionStatus(sectionId, errorType);
        }

        if (notification != null) 
            notification.onError(section, errorType);
        
        updateCallback();
        
        if (!stoppingDownload) {
            if (currentlyDownloading != null && currentlyDownloading.getAudioSectionUri().equals(section)) {
                currentlyDownloading.finish();
                currentlyDownloading = null;
            }
            stopDownload(AUDIO_ERROR_REMOVED);
        }
    }

    /**
     * A -1 status keeps the section out of getSectionsToDownload until downLoadAllAudio resets it;
     * 0 lets the next query pick the section up again.
     */
    private void updateAudioSectionStatus(long sectionId, int errorType) {
        ContentValues values = new ContentValues(1);
        int rows;

        if (errorType == AUDIO_ERROR_CANCELED) {
            values.put("audio_status", -1);
        } else {
            values.put("audio_status", 0);
        }

        // Updates the single section row by its _id.
        rows = getContentResolver().update(Economist.Section.URI, values, "_id"+"=?", new String[] {Long.toString(sectionId)});
        
        if (Log.verboseLoggingEnabled()) {
            if (rows > 0) Log.v("Updated " + rows + " row(s) for error type " + errorType + " for sectionId " + sectionId);
            else Log.v("*** ERROR ***: should have updated audio section " + sectionId + " for error type " + errorType);
        }
    }

}
