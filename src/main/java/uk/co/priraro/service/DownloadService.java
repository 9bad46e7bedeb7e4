/*
 * Keeps a started, unbindable service that pushes unfinished current editions to the edition
 * download manager. onCreate reads the region and auto-download preferences, then binds to both
 * download managers. Each connection callback runs onSync, which checks the preferences and
 * network, pings, and on success walks the edition table. onDestroy releases whichever bindings
 * the flags record.
 */
package uk.co.priraro.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import uk.co.priraro.Economist;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;
import uk.co.priraro.xml.model.Region;

public class DownloadService extends Service {

	private EditionDownloadManager editionDownloadManager;
	private boolean shouldAutoDownloadIssue = false;
	private boolean shouldAutoDownloadIssueOn3G = false;
	private Region region;
	private boolean isDownloadManagerBounded = false;
	private boolean isAudioBounded = false;

	/**
	 * Returning null means this service can only be started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		region = PreferenceUtil.getRegion(this);
		doBindDownloadManager();
		doBindAudioDownloadManager();
		shouldAutoDownloadIssue = PreferenceUtil
				.isTextImagesWifiAutoDownload(getApplicationContext());
		shouldAutoDownloadIssueOn3G = PreferenceUtil
				.isTextImages3GAutoDownload(getApplicationContext());
		deleteIssues();
		super.onCreate();
	}

	private void deleteIssues() {
	}
	
	@Override
	public void onDestroy() {
		doUnbindDownloadManager();
		doUnbindAudioDownloadManager();
		super.onDestroy();
	}

	/**
	 * Holds the edition manager reference only while connected; syncLibrary tolerates it being
	 * null.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			editionDownloadManager = ((EditionDownloadManager.LocalBinder)service).getService();
			onSync();
		}

		public void onServiceDisconnected(ComponentName className) {
			editionDownloadManager = null;
		}
	};

	/**
	 * The audio connection is used only as a second trigger for onSync.
	 */
	private ServiceConnection mAudioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			onSync();
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	private void onSync() {
		doBindDownloadManager();
		if (Log.infoLoggingEnabled()) {
			Log.i("Starting download sync service");
		}
		// The 3G preference alone allows a sync, while the Wi-Fi preference also needs an active
		// Wi-Fi connection.
		if (shouldAutoDownloadIssueOn3G
				|| (shouldAutoDownloadIssue && NetUtils.isOnWifi(this))) {
			// The library sync runs only on ping success.
			NetUtils.isOnline(this, false, new PingUtil.OnPingResultListener() {

				@Override
				public void onPingSuccess() {
					syncLibrary();
				}

				@Override
				public void onPingFail() {

				}
			});
		}
	}

	private void syncLibrary() {
		Cursor issues = null;

		try {
			issues = getContentResolver().query(
					Economist.IssueEdition.URI,
					new String[] { "publication_date",
							"download_status" },
					"is_back_issue=0", null, null);

			// Columns are read by index, so 0 and 1 must stay in the projection's order.
			while (issues.moveToNext()) {

				int issueDate = issues.getInt(0);
				int dllStatus = issues.getInt(1);
				// The same integer date builds the edition URI and, as a string, the access check.
				Uri uri = Economist.Edition.from(issueDate, region);
				// Rows with a status below 6 are handed on, and rows at 6 or above are skipped.
				if (dllStatus < 6) {
					if (Log.verboseLoggingEnabled()) {
						Log.v("DownloadService syncLibrary : " + uri);
					}
					boolean access = ((SubscriberManager) this.getApplicationContext())
							.hasAccessToIssueDate(issueDate+"");
					// An audio-triggered sync can arrive before the edition manager connects, and
					// those rows are then skipped.
					if (isDownloadManagerBounded
							&& editionDownloadManager != null)
						editionDownloadManager.startDownload(uri, access,false,false);
				}
			}
		} finally {
			if (issues != null) {
				issues.close();
			}
		}
	}

	private void doBindDownloadManager() {
		bindService(new Intent(this, EditionDownloadManager.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as binding is requested, so onDestroy unbinds even if the connection never
		// completed.
		isDownloadManagerBounded = true;
	}

	private void doUnbindDownloadManager() {
		if (isDownloadManagerBounded) {
			unbindService(mConnection);
			isDownloadManagerBounded = false;
		}
	}

	private void doBindAudioDownloadManager() {
		// Bound through the application context, so the unbind must use that same context.
		getApplicationContext().bindService(new Intent(getApplicationContext(), AudioDownloadManager.class),
				mAudioConnection, Context.BIND_AUTO_CREATE);
		isAudioBounded = true;
	}

	private void doUnbindAudioDownloadManager() {
		if (isAudioBounded) {
			getApplicationContext().unbindService(mAudioConnection);
			isAudioBounded = false;
		}
	}

}
