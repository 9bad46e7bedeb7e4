/*
 * Preference click handler that resets the "auto_download_issue" preference to -1 and shows the
 * previously stored value in a long toast.
 */
package uk.co.priraro.util;

import android.preference.Preference;
import android.widget.Toast;

@SuppressWarnings("deprecation")
class DebugReDownloadClickListener implements Preference.OnPreferenceClickListener {
	final DebugActivity debugActivity;

	DebugReDownloadClickListener(final DebugActivity activity) {
		this.debugActivity = activity;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		// -1 serves both as the default when nothing is stored and as the reset value, so the
		// toast shows -1 when no issue was recorded.
		final int lastDownloaded = debugActivity.getPreferenceManager().getSharedPreferences().getInt("auto_download_issue", -1);
		// commit writes synchronously, so the reset is stored before the toast appears.
		debugActivity.getPreferenceManager().getSharedPreferences().edit().putInt("auto_download_issue", -1).commit();
		Toast.makeText(debugActivity, "ReDownload set, last downloaded(-1 none) was: " + lastDownloaded, Toast.LENGTH_LONG).show();
		return true;
	}
}
