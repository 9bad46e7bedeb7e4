/*
 * Runs edition downloads as an Android service that clients both start and bind to, tracking each
 * active download in a map from edition URI to its EditionLifecycle. onStart takes either a
 * purchase-status intent, which records the purchase, resolves the issue's edition URI and then
 * downloads it, or an intent carrying an edition URI directly. Each lifecycle reports back through
 * the shared editionCallback: progress goes to the current notifier, completion removes the
 * edition, and errors are either retried after a connectivity ping or finalised by editionError,
 * which writes download_status. tryToFinish stops the service once the map is empty, and an
 * 8-minute handler message cancels a download that has not finished by then.
 */
package uk.co.priraro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Content;
import uk.co.priraro.activity.fragment.BackIssuesMonthFragment;
import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.lifecycle.EditionDownloadNotifier;
import uk.co.priraro.service.lifecycle.EditionLifecycle;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.UATagUtils;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;

public class EditionDownloadManager extends Service {

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the service; DelayedError runs through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public EditionDownloadManager getService() {
			return EditionDownloadManager.this;
		}
	}

	/**
	 * Screen closed by finishTableOfContents after an error, but only if its list is empty.
	 */
	private Content tableOfContents;

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		// Receiver registration and map creation happen here because onDestroy unregisters and
		// iterates the map unconditionally.
		cancel = false;
		liveEditions = new HashMap<Uri, EditionLifecycle>();
		registerReceiver(connectivity, connectivityChanged);
		super.onCreate();
	}

	/**
	 * retryDownload retries only while downloadRetries is below this, and the counter lives as
	 * long as the service instance, so the limit is shared across editions.
	 */
	private static final int MAX_FAILURE_BEFORE_STOP = 3;
	/**
	 * Boolean intent extra, default false, passed through startDownload to the notifier as
	 * isPushAutoDownload.
	 */
	public static final String PUSH_DOWNLOAD = "PUSH_DOWNLOAD";

	private int downloadRetries;

	private Map<Uri, EditionLifecycle> liveEditions;
	private IBinder mBinder = new LocalBinder();
	/**
	 * A new partial wake lock is created on each onStart and acquired with TIMEOUT, so the system
	 * releases it after 8 minutes.
	 */
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public void onStart(Intent intent, int startId) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "auto_download");
		if(Log.infoLoggingEnabled()){
			Log.i("Acquiring wake lock for autodownload " + intent);
		}
		wakeLock.acquire(TIMEOUT);
		cancel = false;
		if (Log.EditionLifecycle.verboseLoggingEnabled())
			Log.EditionLifecycle.v("Executing the download " + intent);
		if (intent != null) {
			Uri uri = intent.getData();
			boolean isPushDownload = intent.getBooleanExtra(PUSH_DOWNLOAD, false);

			// Purchase branch: the intent has no data URI but has a product id, as built by
			// createIntentPurchaseChange.
			if (uri == null && intent.hasExtra(PRODUCT_ID_EXTRA)) {
				// status in the intent is by default -1
				String productId = intent.getStringExtra(PRODUCT_ID_EXTRA);
				if(EconomistApplication.isPaymentInDevelopementMode()){
					if(Log.EditionLifecycle.infoLoggingEnabled()){
						Log.EditionLifecycle.v("Using dev mode with different productId");
					}
					productId = EconomistApplication.getDevelopmentProductIdAfterPurchase();
				}
				if (Log.EditionLifecycle.verboseLoggingEnabled())
					Log.EditionLifecycle.v("Product Id is : " + productId);
				String date = Query.getIssueDateByProductId(this, productId);
				if (Log.EditionLifecycle.verboseLoggingEnabled())
					Log.EditionLifecycle.v("Product date : " + date);
				// The issue URI is the issue date and the region enum's name appended to
				// Economist.Issue.URI, which is the key used in liveEditions.
				uri = Uri.withAppendedPath(Economist.Issue.URI, date + "/" + PreferenceUtil.getRegion(this).name());
				// Status 0 stores purchase_status 1, status 1 stores -1, and any other value,
				// including the -1 default, returns before a download starts.
				int status = intent.getIntExtra(STATUS_EXTRA, -1);
				// 0: purchased, 1: cancelled
				if (status == 0) {
					setIssueAsPurchased(this, productId, 1);
				} else if (status == 1) {
					if (Log.EditionLifecycle.verboseLoggingEnabled())
						Log.EditionLifecycle.v("Purchase has been cancelled");
					setIssueAsPurchased(this, productId, -1);
				} else {
					Log.EditionLifecycle.w("Status of the purchase is not reckognized : " + status);
					return;
				}
				
				if (Log.EditionLifecycle.verboseLoggingEnabled()){
					Log.EditionLifecycle.v("Sending broadcast to update back issues");
					Log.EditionLifecycle.v("Issue for <productId, status>: " + productId +","+ status);
				}
				String issueDate = Query.getIssueDateByProductId(getContentResolver(), productId);
				
				// Requires the application object to implement SubscriberManager, otherwise the
				// cast throws ClassCastException.
				SubscriberManager subscriberManager = (SubscriberManager) getApplicationContext();
				
				boolean hasAccessTo = subscriberManager.hasAccessToIssueDate(issueDate);
				if (!getLiveEditions().containsKey(uri)) {
					if (Log.EditionLifecycle.verboseLoggingEnabled())
						Log.EditionLifecycle.v("Start the download of the edition with uri : " + uri + " and access level : " + hasAccessTo);
					// Purchases pass force as true, while the plain URI branch below passes false.
					startDownload(uri, hasAccessTo, isPushDownload, true);
				}
				// The back-issues broadcast is sent even when this URI was already downloading.
				sendBroadcast(BackIssuesMonthFragment.createPurchaseIntent(getApplicationContext(), productId));
			}

			else if (uri != null) {
				if (Log.EditionLifecycle.verboseLoggingEnabled())
					Log.EditionLifecycle.v("EditionDownloadManager onStart : " + uri);
				
				SubscriberManager subscriberManager = (SubscriberManager) getApplicationContext();
				
				boolean hasAccessTo = subscriberManager.hasAccessToEditionUriWithEditionDate(uri);
				boolean force = false;
				if (getLiveEditions().containsKey(uri)) {
					if (Log.EditionLifecycle.verboseLoggingEnabled())
						Log.EditionLifecycle.v("Already downloading edition: " + uri);
				} else {
					if (Log.EditionLifecycle.verboseLoggingEnabled())
						Log.EditionLifecycle.v("Start the download of the edition with uri : " + uri);
					startDownload(uri, hasAccessTo, isPushDownload, force);
				}
			}
		}
	}

	/**
	 * Clients get the LocalBinder and call the service directly, which works only within the same
	 * process.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Stops the service only when no edition is live, so an unbind during a download leaves it
	 * running.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (liveEditions != null && liveEditions.isEmpty())
			stopService(intent);
		return super.onUnbind(intent);
	}

	/**
	 * Pending delayed errors and timeout messages are removed first so they cannot act on a
	 * destroyed service; every live lifecycle is then told to shut down.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacks(delayedError);
		delayedErrorPosted = false;
		downloadTimeoutHandler.removeMessages(0x32);
		for (EditionLifecycle editionToStop : liveEditions.values()) {
			editionToStop.onDestroy();
		}
		
		if (Log.EditionLifecycle.infoLoggingEnabled()){
			Log.EditionLifecycle.i("Edition download manager is being destroyed...");
		}
		
		unregisterReceiver(connectivity);
		
		super.onDestroy();
		
	}

	private Map<Uri, EditionLifecycle> getLiveEditions() {
		return liveEditions;
	}
	
	/**
	 * Delay in milliseconds (20 s) before a deferred error is finalised when the device was
	 * offline at retry time.
	 */
	private static final long OFFLINE_RETRY_DELAY = 20000;
	/**
	 * True from when DelayedError is posted until it runs or a reconnect cancels it; the
	 * connectivity receiver acts only while it is true.
	 */
	private boolean delayedErrorPosted;
	/**
	 * A single reusable runnable, so only one deferred error can be pending; posting another
	 * overwrites its edition and type.
	 */
	private final DelayedError delayedError = new DelayedError(this);
	
	private final IntentFilter connectivityChanged = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);
	/**
	 * On any connectivity change while an error is deferred, pings; on success the deferred error
	 * is cancelled and that edition restarted with force true, and on failure the deferred error
	 * still fires after its delay.
	 */
	private final BroadcastReceiver connectivity = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (delayedErrorPosted) {
				NetUtils.isOnline(context, false, new PingUtil.OnPingResultListener() {

					@Override
					public void onPingFail() {}
					
					@Override
					public void onPingSuccess() {
						// Re-read when the ping answers: if DelayedError already ran and finalised
						// the edition, nothing is retried.
						if(delayedErrorStillPosted()){
							handler.removeCallbacks(delayedError);
							delayedErrorPosted = false;
							if (Log.EditionLifecycle.verboseLoggingEnabled())
								Log.EditionLifecycle.v("We're back online! Retrying download...");
							// Null when the edition has already left the map, in which case no
							// retry happens.
							EditionLifecycle retryEdition = getLiveEditions().get(delayedError.errorEdition);
							if (retryEdition != null)
								retryEdition.startDownload(true);
						}
						
					}

					private boolean delayedErrorStillPosted() {
						return delayedErrorPosted;
					}
					
				});
			}
		}
		
	};
	
	/**
	 * 1000*60*8 = 480000 ms, used both as the wake-lock timeout and as the stuck-download watchdog
	 * delay.
	 */
	private static final long TIMEOUT = 1000*60*8;
	/**
	 * Receives message 0x32, which startDownload reposts each time it starts an edition, so the
	 * 8-minute window restarts only then; when it fires with editions live, the first one is
	 * cancelled.
	 */
	private Handler downloadTimeoutHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if(! getLiveEditions().isEmpty()){
				Log.i(" TIMEOUT RECEIVED while download stuck, will cancel.");
				cancelDownloadOfCurrentIssue();
			}
		      
		}
		
	};
	
	/**
	 * One callback object is shared by every lifecycle; progress events go to whichever notifier
	 * was created most recently and are dropped while none exists yet.
	 */
	private EditionDownloadLifecycle editionCallback = new EditionDownloadLifecycle() {

		@Override
		public void onSectionZipDownloaded(Uri edition) {
			if (notifier != null)
				notifier.onSectionZipDownloaded(edition);
		}

		@Override
		public void onError(final Uri edition, final int type) {
			if (Log.EditionLifecycle.verboseLoggingEnabled()){
				Log.EditionLifecycle.v("Received error " + type + " for " + edition);
				Log.EditionLifecycle.v("contains the edition? : " + getLiveEditions().containsKey(edition));
			}
			
			// FAILURE_UNZIP is reported straight away, anything else is retried
			if (type == EditionLifecycle.FAILURE_UNZIP) {
				editionError(edition, type);
			} else {
				retryDownload(edition, type);
			}
		}

		@Override
		public void onSectionUnzipped(Uri edition) {
			if (notifier != null)
				notifier.onSectionUnzipped(edition);
		}

		@Override
		public void onZipDownloaded(Uri edition) {
			if (notifier != null)
				notifier.onZipDownloaded(edition);
		}

		@Override
		public void onUnzipFinished(Uri edition) {
			if (notifier != null)
				notifier.onUnzipFinished(edition);
		}

		@Override
		public void onParsingFinished(Uri edition) {
			if (notifier != null)
				notifier.onParsingFinished(edition);
		}

		@Override
		public void onAdvertDownloaded(Uri edition) {
			if (notifier != null)
				notifier.onAdvertDownloaded(edition);
		}

		@Override
		public void onAdvertUnzipped(Uri edition) {
			if (notifier != null)
				notifier.onAdvertUnzipped(edition);
		}

		// The edition is removed before tryToFinish so the emptiness check can see that it is
		// gone.
		@Override
		public void onAllSectionDownloaded(Uri edition) {
			if (notifier != null)
				notifier.onAllSectionDownloaded(edition);
			if (Log.EditionLifecycle.infoLoggingEnabled())
				Log.EditionLifecycle.i("All done - removing edition " + edition.toString());
			getLiveEditions().remove(edition);
			tryToFinish();
		}

		@Override
		public void onSectionDownloading(Uri section) {
			if (notifier != null)
				notifier.onSectionDownloading(section);
		}

		@Override
		public void onAdvertDownloading(Uri edition) {
			if (notifier != null)
				notifier.onAdvertDownloading(edition);
		}

		@Override
		public void onManifestDownloading(Uri edition) {
			if (notifier != null)
				notifier.onManifestDownloading(edition);
		}
	};

	/**
	 * Set by cancelDownloadOfCurrentIssue and read in editionError so a cancelled edition keeps
	 * status 3; cleared at the end of editionError and at every start.
	 */
	private boolean cancel = false;

	private EditionDownloadNotifier notifier;

	private static final String PRODUCT_ID_EXTRA = "uk.co.priraro.PRODUCT_ID_EXTRA";
	private static final String STATUS_EXTRA = "uk.co.priraro.STATUS_EXTRA";
	/**
	 * Equals the type value 1 that editionError treats as a success, writing download_status 3.
	 */
	public static final int SUCCESS = 1;
	public static final int CANCEL_TYPE = 2;

	/**
	 * Leaves the data URI unset so onStart takes its purchase branch; status 0 means purchased and
	 * 1 means cancelled.
	 */
	public static final Intent createIntentPurchaseChange(final Context context, final String productId,
			final int status) {
		Intent intent = new Intent(context, EditionDownloadManager.class);
		intent.putExtra(STATUS_EXTRA, status);
		intent.putExtra(PRODUCT_ID_EXTRA, productId);
		return intent;
	}

	/**
	 * Compares against the date of the first key the map iterator yields; an empty issue date
	 * never matches.
	 */
	public boolean isIssueDownloading(String issueDate){
		String currentDownloadingIssueDate = getCurrentDownloadingIssueDate();
		return (!TextUtils.isEmpty(currentDownloadingIssueDate) && currentDownloadingIssueDate.equals(issueDate));
	}
	
	public boolean isIssueDownloading(long editionId){
		String issueDate = Query.getIssueDateFromEditionId(getContentResolver(), editionId);
		return isIssueDownloading(issueDate);
	}
	
	public boolean isDownloadingAndShowToastAlterIfNecessary(Long editionId){
		String issueDate = Query.getIssueDateFromEditionId(getContentResolver(), editionId);
		return isDownloadingAndShowToastAlterIfNecessary(issueDate, true);
	}
	
	/**
	 * Returns true whenever any edition is live, not only one matching issuedate; the toast names
	 * the other issue's date when the dates differ, and a null issuedate returns false without a
	 * toast.
	 */
	public boolean isDownloadingAndShowToastAlterIfNecessary(String issuedate, boolean showToast){
		boolean result = false;
		if(issuedate != null){
			String currentDownloadingIssueDate = getCurrentDownloadingIssueDate();
			if(currentDownloadingIssueDate != null){
				result = true;
				if(! issuedate.equals(currentDownloadingIssueDate)){
					String message = getString(R.string.toast_issue_currently_downloading_other, IssueUtils.formatToEconomistDateFormat(currentDownloadingIssueDate));
					if(showToast)
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				} else if(showToast){
					Toast.makeText(getApplicationContext(), R.string.toast_issue_currently_downloading, Toast.LENGTH_LONG).show();
				}				
			}
		}
		return result;
	}
	
	/**
	 * Null when nothing is live; with several live editions, which date is returned depends on
	 * HashMap iteration order.
	 */
	public String getCurrentDownloadingIssueDate() {
		String dateCurrentlyDownloading = null;
		if(getLiveEditions().size() > 0)
			dateCurrentlyDownloading = IssueUtils.extractDate(getLiveEditions().keySet().iterator().next());
		return dateCurrentlyDownloading;
	}
	
	
	public void setTableOfContentsCallback(Content tableOfContents){
		this.tableOfContents = tableOfContents;
	}
	
	
	/**
	 * A status of 3 or more counts as started; editionError writes 3 on success, or on cancel when
	 * the edition had already reached 3.
	 */
	public boolean isEditionStarted(long editionId){
		
		int dllStatus = Query.getDllStatus(getContentResolver(), Economist.Edition.URI.buildUpon().appendPath(editionId+"").build());
		
		if (Log.EditionLifecycle.verboseLoggingEnabled()){
			Log.EditionLifecycle.v("isEditionStarted status: " + dllStatus);
		}
		
		return dllStatus >= 3;
		
	}

	/**
	 * Finished means the provider reports zero sections left to download for this edition.
	 */
	public boolean isEditionFinished(long editionId){
		int numberOfSectionToDownload = Query.getNumberOfSectionToDownload(this, ContentUris.withAppendedId(Economist.Edition.URI, editionId));		
		return (numberOfSectionToDownload==0);
	}

	/**
	 * Skips the start if the edition is already downloaded or any edition is live, calling stopSelf
	 * only when none is live. Both checks apply only when the URI resolves to an edition id;
	 * otherwise the download proceeds.
	 */
	public void startDownload(Uri uri, boolean hasFullEditionAccess, boolean isPushAutoDownload, boolean force) {
		cancel = false;
		
		boolean isDownloadedAlready = false;
		boolean isDownloadingSomeEdition = false;
		// A non-empty id is parsed with both Integer.parseInt and Long.parseLong, which throw
		// NumberFormatException on a non-numeric value.
		String edId = Query.getEditionId(getApplicationContext().getContentResolver(), uri);
		
		if(!TextUtils.isEmpty(edId)){
			isDownloadedAlready = Economist.Edition.isDownloaded(getApplicationContext() ,Integer.parseInt(edId));
			String issueDate = Query.getIssueDateFromEditionId(getContentResolver(), Long.parseLong(edId));
			// With showToast false, this is true whenever any edition is live, so a resolved
			// edition is never started next to another download.
			isDownloadingSomeEdition = isDownloadingAndShowToastAlterIfNecessary(issueDate, false);
		}
		
		//don't start dll if already dll'd or dll in progress
		if (!isDownloadedAlready && !isDownloadingSomeEdition) {
			
			// Each started download replaces the shared notifier, which all callbacks and
			// tryToFinish then use.
			notifier = new EditionDownloadNotifier(getApplicationContext(), isPushAutoDownload);
			notifier.startNotification(uri);
			downloadTimeoutHandler.removeMessages(0x32);
			downloadTimeoutHandler.sendEmptyMessageDelayed(0x32, TIMEOUT);
			if (Log.EditionLifecycle.verboseLoggingEnabled()){
				Log.EditionLifecycle.i("Start download : " + uri);
			}
			
			// Reachable as true only when the edition id or its issue date could not be resolved,
			// because otherwise a non-empty map would already have blocked the start above.
			if (getLiveEditions().containsKey(uri)) {
				if (Log.EditionLifecycle.verboseLoggingEnabled()){
					Log.EditionLifecycle.v("Already downloading edition: " + uri);
				}
			} else {
				
				notifier.onSectionDownloading(uri);
				
				if (Log.EditionLifecycle.verboseLoggingEnabled()){
					Log.EditionLifecycle.v("Downloading : " + uri);
				}
				
				EditionLifecycle editionLifecycle = new EditionLifecycle(getApplicationContext(), uri);
				editionLifecycle.setLifecycle(editionCallback);
				editionLifecycle.startDownload(force);
				// Stored after startDownload returns; callbacks look the lifecycle up by this same
				// URI key.
				getLiveEditions().put(uri, editionLifecycle);
			}
		} else if (getLiveEditions().isEmpty()) {
			stopSelf();
		}
	}

	/**
	 * Cancels only the first live edition; with none live it just leaves the cancel flag set until
	 * the next start clears it.
	 */
	public void cancelDownloadOfCurrentIssue() {
		cancel = true;
		if (getLiveEditions().size() == 0) {
			if (Log.EditionLifecycle.verboseLoggingEnabled()){
				Log.EditionLifecycle.v("Edition is finished.");
			}			
		}
		else if(getLiveEditions().keySet() != null && getLiveEditions().keySet().iterator() != null && getLiveEditions().keySet().iterator().hasNext()){
			Uri uri = getLiveEditions().keySet().iterator().next();
			EditionLifecycle editionLifecycle = getLiveEditions().get(uri);
			if(editionLifecycle != null){
				editionLifecycle.cancel();
				// Finalises the edition as a cancel: editionError removes it, keeps status 3 if it
				// was reached and otherwise writes 0.
				editionError(uri, CANCEL_TYPE);
			}			
		}
		
	}

	/**
	 * Stores purchase_status on the issue found for productId; if one is found, all of that
	 * issue's editions get download_status 0. UATagUtils.startService runs whether or not the
	 * issue was found.
	 */
	public static void setIssueAsPurchased(Context c, final String productId, final int status) {
		if (Log.EditionLifecycle.verboseLoggingEnabled())
			Log.EditionLifecycle.v("update issue id with purchase status " + status);
		ContentValues issueValues = new ContentValues();
		issueValues.put("purchase_status", status);
		
		Long issueId = Query.getIssueIdByProductId(c, productId);
		if (issueId != null) {
			
			final ContentResolver contentResolver = c.getContentResolver();
			contentResolver.update(Uri.withAppendedPath(Economist.Issue.URI, "" + issueId), issueValues, null, null);
			
			// reset the download status of the issue's editions
			ContentValues editionValues = new ContentValues();
			editionValues.put("download_status", 0);
			c.getContentResolver().update(Economist.Edition.URI, editionValues, 
										"issue_id=?", 
										new String[] { Long.toString(issueId) });
		}

		UATagUtils.startService(c.getApplicationContext());
	}

	/**
	 * Example: with downloadRetries at 2, this error pings and retries, raising the count to 3;
	 * the next error skips straight to editionError. Offline, the error is deferred 20 s, and
	 * online, the still-live edition restarts with force false.
	 */
	private void retryDownload(final Uri edition, final int type) {
		if (downloadRetries < MAX_FAILURE_BEFORE_STOP) {
			downloadRetries++;
			NetUtils.isOnline(this, false, new PingUtil.OnPingResultListener() {

				@Override
				public void onPingFail() {
					delayedError.errorEdition = edition;
					delayedError.errorType = type;
					// The earlier pending callback is removed before reposting, keeping a single
					// timer.
					handler.removeCallbacks(delayedError);
					handler.postDelayed(delayedError, OFFLINE_RETRY_DELAY);
					delayedErrorPosted = true;
					if (Log.EditionLifecycle.verboseLoggingEnabled())
						Log.EditionLifecycle.v("Posting delayed error");
				}
				
				@Override
				public void onPingSuccess() {
					if (Log.EditionLifecycle.verboseLoggingEnabled())
						Log.EditionLifecycle.v("Retrying download!");
					
					boolean canRetry = edition != null && 
												getLiveEditions().get(edition) != null;
					if (canRetry) {
						// Reached only while the edition is still in the map; otherwise
						// tryToFinish runs so the service can still stop.
						getLiveEditions().get(edition).startDownload(false);
					}else {
						Log.EditionLifecycle.e("Retrying download failed, uri is "
								+ edition + " and live edition is " + getLiveEditions().get(edition));
						// try to finish properly the manager
						tryToFinish();
					}
				}
			});
		} else {
			editionError(edition, type);
		}
	}

	/**
	 * Notifies, removes the edition, then writes its download_status: type 1 gives 3; a cancel
	 * gives 3 if the stored status was already 3 or more, otherwise 0 (stored 4 becomes 3, stored
	 * 2 becomes 0); any other error gives 0.
	 */
	private void editionError(Uri edition, int type) {

		if (Log.EditionLifecycle.verboseLoggingEnabled())
			Log.EditionLifecycle.v("Actioning error for " + edition);

		if (notifier != null)
			notifier.onError(edition, type);
		
		getLiveEditions().remove(edition);

		// Read before the update, so the cancel rule compares against the status the edition had
		// reached.
		int dllStatus = Query.getDllStatus(getContentResolver(), edition);
		ContentValues values = new ContentValues(1);
		if (type == 1) {
			values.put("download_status", 3);
		} 
		else{
			if(type == CANCEL_TYPE || cancel){
				if(dllStatus >= 3){
					values.put("download_status", 3);
				}else{
					values.put("download_status", 0);
				}
			}
			else{
				values.put("download_status", 0);
			}
		}
		getContentResolver().update(edition, values, null, null);


		finishTableOfContents();
		tryToFinish();
		// Reset after tryToFinish so a flag from this cancel cannot affect the next error.
		cancel = false;
		
	}

	/**
	 * Stops the service and finishes the notifier only once no edition is live; it is called after
	 * every removal from the map.
	 */
	private void tryToFinish() {
		if (getLiveEditions().isEmpty()) {
			if (Log.EditionLifecycle.infoLoggingEnabled()){
				Log.EditionLifecycle.i("Trying to stop edition download manager");
			}
			notifier.finish();
			stopSelf();
		}
		
	}

	/**
	 * Skipped when the screen is already finishing, so finish is not called twice.
	 */
	private void finishTableOfContents() {
		if (tableOfContents != null && tableOfContents.listIsEmpty() && !tableOfContents.isFinishing()) {
			tableOfContents.finish();
		}
	}

	/**
	 * The full set of events editionCallback receives, extending the per-section callbacks with
	 * edition-level ones.
	 */
	public static interface EditionDownloadLifecycle extends SectionDownloadManager.SectionDownloadLifecycle {
		void onZipDownloaded(Uri edition);

		void onManifestDownloading(Uri edition);

		void onUnzipFinished(Uri edition);

		void onParsingFinished(Uri edition);

		void onAdvertDownloading(Uri edition);

		void onAdvertDownloaded(Uri edition);

		void onAdvertUnzipped(Uri edition);

		void onAllSectionDownloaded(Uri edition);
		
		void onError(Uri edition, final int type);
	}

	/**
	 * Static, holding an explicit manager reference; run clears the posted flag first, then
	 * finalises the error for the stored edition and type.
	 */
	private static class DelayedError implements Runnable {

		private Uri errorEdition;
		
		private final EditionDownloadManager manager;
		private int errorType;

		public DelayedError(final EditionDownloadManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			if (Log.EditionLifecycle.verboseLoggingEnabled())
				Log.EditionLifecycle.v("Running with error " + errorType + " for " + errorEdition);
			manager.delayedErrorPosted = false;
			manager.editionError(errorEdition, errorType);
		}
		
	}

}
