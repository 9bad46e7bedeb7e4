/*
 * Shows the launch screen and decides where the app goes next. onCreate first checks free external
 * storage. If there is enough, it schedules the edition-download alarm, then either opens the app
 * after a delay or pings the network first and starts the library and archive services. Every
 * delayed step is posted on one shared Handler, which onDestroy clears, so no posted step runs
 * after the activity is gone. The no-internet and not-enough-space dialogs are built in
 * onCreateDialog, and each ends by finishing the activity.
 */
package uk.co.priraro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.activity.dialog.DialogFactory;
import uk.co.priraro.api.Intents;
import uk.co.priraro.receiver.AlarmManagerReceiver;
import uk.co.priraro.util.IntentFactory;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;

public class Splash extends BaseFragmentActivity implements DialogFactory.NoInternetCallback, DialogFactory.DialogCodes {

	/**
	 * Holds every delayed runnable this screen posts, so onDestroy can cancel them all with one
	 * call.
	 */
	private Handler postDelayHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		if (hasEnoughStorage()) {
			AlarmManagerReceiver.setAlarmToDownloadLatestEditionAtASpecificTime(getApplicationContext());
			updateIfNecessary();
		} else {
			finishOnNotEnoughSpace();
		}
	}

	@Override
	protected void onDestroy() {
		// Passing null removes all pending callbacks and messages, so a delayed showScreen or
		// dialog cannot fire on a destroyed activity.
		postDelayHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case NOT_ENOUGH_SPACE:
			result = getNotEnoughSpaceDialog();
			break;
		case NO_INTERNET:
			result = DialogFactory.noInternet(this, this);
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	private boolean hasEnoughStorage() {
		String dataPath = Environment.getExternalStorageDirectory().getPath();
		StatFs stat = new StatFs(dataPath);
		// Free bytes are block size times available blocks, widened to long before multiplying to
		// avoid int overflow; the threshold is 5 MiB (5 × 1024 × 1024 bytes).
		return (long) stat.getBlockSize() * stat.getAvailableBlocks() >= 5242880L;
	}

	private void updateIfNecessary() {
		long lastCheck = PreferenceUtil.getLastSync(this);
		long syncInterval = 1;
		// With syncInterval at 1 ms, the sync is skipped only if the stored time is no more than 1
		// ms old and no phone DB upgrade is in progress; for example, a lastCheck of now − 2 ms
		// takes the network branch.
		if (lastCheck >= System.currentTimeMillis() - syncInterval && !PreferenceUtil.isPhoneDBUpgradeProcess(this)) {
			startApp();
		} else {
			NetUtils.isOnline(this, true, new PingUtil.OnPingResultListener() {

				@Override
				public void onPingSuccess() {
					startService(Intents.getLibraryIntent(getApplicationContext()));
					startService(Intents.getArchiveIntent(getApplicationContext()));
					// The sync time is recorded only after a successful ping, so a failed ping
					// makes the next launch try again.
					PreferenceUtil.setLastSync(Splash.this, System.currentTimeMillis());

					startApp();
				}

				@Override
				public void onPingFail() {
					finishWithNoInternet();
				}
			});
		}
	}

	private Dialog getNotEnoughSpaceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.not_enough_free_space).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Splash.this.finish();
					}
				});
		return builder.create();
	}

	private void startApp() {
		// A ping can answer after the user has left, so nothing is posted once the activity is
		// finishing.
		if (isFinishing()) return;
		long duration = 1500;
		boolean firstRun = PreferenceUtil.isFirstRun(getApplicationContext());
		if (firstRun) {
			// First runs keep the splash up for 3.5 s instead of 1.5 s.
			duration = 3500;
		}
		postDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showScreen();
			}
		}, duration);
	}

	private void showScreen() {
		boolean firstRun = PreferenceUtil.isFirstRun(getApplicationContext());
		if (firstRun) {
			// The first-run flag is cleared here, when the screen actually changes, not when the
			// delay was chosen.
			PreferenceUtil.setFirstRun(getApplicationContext());
			PreferenceUtil.setFirstCheckForPushandAutoDownload(getApplicationContext(), false);
			startActivity(IntentFactory.getLogIn(this));
		} else {
			startActivity(Library.createIntent());
		}
		// The splash finishes after starting either screen, so Back does not return to it.
		finish();
	}

	private void finishWithNoInternet() {
		if (isFinishing()) return;
		postDelayHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// On a first run or during a DB upgrade the app cannot continue offline, so a
				// dialog is shown; otherwise the library opens with whatever is already on the
				// device.
				if (PreferenceUtil.isFirstRun(getApplicationContext()) || PreferenceUtil.isPhoneDBUpgradeProcess(getApplicationContext())) {
					showDialogSafely(NO_INTERNET);
				} else {
					startActivity(Library.createIntent());
					finish();
				}
			}
		}, 1500);
	}

	@Override
	public void onNoInternet() {
		finish();
	}

	private void finishOnNotEnoughSpace() {
		postDelayHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				showDialogSafely(NOT_ENOUGH_SPACE);
			}
		}, 1500);
	}

	private void showDialogSafely(int dialogId) {
		try {
			// showDialog can throw if the activity is going away when the delayed runnable fires;
			// any Throwable is swallowed so it cannot crash.
			showDialog(dialogId);
		} catch (Throwable t) {
			// Not much we can do
		}
	}
}
