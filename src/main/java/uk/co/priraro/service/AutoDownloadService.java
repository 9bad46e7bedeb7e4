/*
 * Runs one automatic-download attempt cycle per queued intent on the worker thread, and reports
 * the result only through started services, alarms and notifications. onHandleIntent resets the
 * per-intent state, then onAutoDownload registers a completion receiver and starts archive,
 * library and per-year downloads. A matching back-issues broadcast sets success and posts
 * DOWNLOAD_ACTION. If no such broadcast arrives, DOWNLOAD_RETRY reruns the attempt each minute
 * until RETRIES is reached. The worker blocks on the latch for up to five minutes, until the
 * handler or the give-up branch releases it.
 */
package uk.co.priraro.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PatternMatcher;

import com.mutualmobile.androidshared.utils.MMLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.api.Intents;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.receiver.AlarmManagerReceiver;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.NotificationUtils;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;

public class AutoDownloadService extends IntentService {
	/**
	 * Posted five seconds after a matching completion broadcast; its handling decides whether to
	 * start the edition download.
	 */
	protected static final int DOWNLOAD_ACTION = 123;
	/**
	 * Posted one minute after each attempt.
	 */
	private static final int DOWNLOAD_RETRY = 12;
	private Context context;

	/**
	 * With 3, the calls with retries at 0, 1 and 2 start attempts; the fourth call gives up.
	 */
	private static int RETRIES = 3;
	private int retries = 0;
	private boolean downloadViaPush = false;
	private String pushAlertString;
	/**
	 * Released exactly where a cycle ends, after DOWNLOAD_ACTION is handled or once retries run
	 * out.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	public AutoDownloadService() {
		super(AutoDownloadService.class.getSimpleName());
	}

	public AutoDownloadService(String name) {
		super(name);
	}

	/**
	 * Built when the service is constructed, so it uses that thread's looper rather than the
	 * worker thread that waits on the latch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_ACTION:
				if (shouldAutoDownload()) {
					Uri uri = Query.newEdition(context);
					Intent i = new Intent(context,
							EditionDownloadManager.class);
					i.setData(uri);
					if (downloadViaPush) {
						i.putExtra("PUSH_DOWNLOAD", true);
					}
					Log.i("Starting the auto - sync download download for " + i);
					context.startService(i);
					// Reschedules the timed alarm only after a download was actually started.
					AlarmManagerReceiver
							.setAlarmToDownloadLatestEditionAtASpecificTime(context);
				} else if(downloadViaPush){
					showNotification();
				}
				latch.countDown();
				break;

			case DOWNLOAD_RETRY:
				// A retry is skipped once the receiver has seen a matching file.
				if (!success) {
					onAutoDownload();
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	protected boolean success = false;

	@Override
	protected void onHandleIntent(Intent intent) {
		context = getApplicationContext();
		// The service instance serves every queued intent, so the latch, counters and flags are
		// reset for each one.
		latch = new CountDownLatch(1);
		retries = 0;
		success = false;
		// Drops a retry timer left from an earlier intent so it cannot start an attempt for this
		// one.
		handler.removeMessages(DOWNLOAD_RETRY);
		if (Log.verboseLoggingEnabled()) {
			Log.v("Received a request to autodownload and settings are set");
		}
		downloadViaPush = intent.getBooleanExtra("PushAutoDownload", false);
		pushAlertString = intent.getStringExtra("PushAlertText");
		onAutoDownload();
		try {
			// If nothing releases the latch, the wait ends after five minutes and the receiver is
			// unregistered anyway.
			latch.await(5 * 60 * 1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered after a matching completion.
		}
	}

	private void onAutoDownload() {
		if (retries < RETRIES) {
			retries++;
			if (Log.verboseLoggingEnabled()) {
				Log.v("Ping of the internet " + retries);
			}
			// Any file URI passes the filter; the receiver narrows matches by file name.
			IntentFilter filter = new IntentFilter("com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE");
			filter.addDataScheme("file");
			filter.addDataPath("*", PatternMatcher.PATTERN_SIMPLE_GLOB);
			context.registerReceiver(receiver, filter);
			startDownloadNew();
			handler.sendEmptyMessageDelayed(DOWNLOAD_RETRY, 1 * 60 * 1000);
		} else {
			Log.e("Retries reached, can not sync");
			if (downloadViaPush) {
				showNotification();
			}
			latch.countDown();
		}
	}

	private void startDownloadNew() {
		// Refreshes the archive and library first, then starts one year download for each archive
		// row.
		context.startService(Intents.getArchiveIntent(context));
		context.startService(Intents.getLibraryIntent(context));
		Cursor cursor = context.getContentResolver().query(
				Economist.Archive.URI, new String[] { "year",
						"url" }, null, null, null);
		while (cursor.moveToNext()) {
			context.startService(Intents.getYearDownloadIntent(context,
					cursor.getInt(cursor.getColumnIndex("year")),
					cursor.getString(cursor.getColumnIndex("url"))));
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// "AndroidBackIssues2012.gzz" matches; the unescaped dot accepts any single character
		// before "gzz".
		Pattern patt = Pattern.compile("AndroidBackIssues[0-9]+.gzz");

		@Override
		public void onReceive(Context context, Intent intent) {
			Uri uri = intent.getData();
			if (patt.matcher(uri.getLastPathSegment()).matches()) {
				success = true;
				handler.sendEmptyMessageDelayed(DOWNLOAD_ACTION, 5 * 1000);
				// Unregistering here stops later broadcasts from posting a second DOWNLOAD_ACTION;
				// the catch in onHandleIntent absorbs the repeat unregister.
				context.unregisterReceiver(receiver);
			}
		}
	};

	/**
	 * The Wi-Fi preference counts only on Wi-Fi, and the 3G preference only on 3G.
	 */
	private boolean shouldAutoDownload() {
		return (PreferenceUtil.isTextImagesWifiAutoDownload(this) && NetUtils
				.isOnWifi(this))
				|| (PreferenceUtil.isTextImages3GAutoDownload(this) && NetUtils
						.isOn3G(this));
	}
	
	private void showNotification() {
		NotificationUtils.pushNotification(context, pushAlertString,
						getResources().getString(R.string.notification_new_issues_available),
						Library.createIntent());
		// Clearing the flag keeps later branches in this cycle from notifying again.
		downloadViaPush = false;
		MMLogger.logInfo("TheEconomist", "Notification is on for Push");
	}

}
