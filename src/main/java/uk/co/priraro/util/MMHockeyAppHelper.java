/*
 * Registers the activity with the crash manager library when checkForCrashes is called, using the
 * app id from the application's configurable settings. The listener it passes supplies no contact,
 * user id or description, keeps automatic upload off, and logs whether reports were sent.
 */
package uk.co.priraro.util;

import android.app.Activity;

import com.mutualmobile.androidshared.utils.MMLogger;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import uk.co.priraro.application.EconomistApplication;

/**
 * Crash reporting through the HockeyApp SDK (http://hockeyapp.net/).
 */
public class MMHockeyAppHelper {

	private static final boolean DISABLE_FORCE_CLOSE_DIALOG = false;

	@SuppressWarnings("unused")
	private static final boolean ENABLE_IN_APP_UPDATE = false;

	private static final boolean ENABLE_CRASH_REPORT = true;

	private static final String USER_CONTACT = null;

	private static final String USER_ID = null;

	/**
	 * Returned by shouldAutoUploadCrashes, so reports are never uploaded automatically by this
	 * listener.
	 */
	private static final Boolean ENABLE_AUTO_SEND_CRASH_REPORT = false;

	private final Activity mActivity;

	public MMHockeyAppHelper(final Activity activity) {
		mActivity = activity;
	}

	public void checkForCrashes() {

		// A compile-time constant flag; if it were false, no registration would happen.
		if (ENABLE_CRASH_REPORT) {
			CrashManager.register(mActivity, EconomistApplication.getConfigurableSettings().getHockeyappId(), new CrashManagerListener() {

				@Override
				public boolean ignoreDefaultHandler() {
					// Let the default handler run as well
					return false;
				}

				@Override
				public String getContact() {
					return USER_CONTACT;
				}

				@Override
				public String getDescription() {
					return null;
				}

				@Override
				public String getUserID() {
					return USER_ID;
				}

				@Override
				public boolean shouldAutoUploadCrashes() {
					return ENABLE_AUTO_SEND_CRASH_REPORT;
				}

				@Override
				public void onCrashesSent() {
					MMLogger.logInfo(getClass().getSimpleName(), "Sent a crash report");
				}

				@Override
				public void onCrashesNotSent() {
					MMLogger.logInfo(getClass().getSimpleName(), "Did not send a crash report");
				}
			});
		}
	}

	public void checkForUpdates() {
	}
}
