/*
 * Preference click handler that opens a mail chooser for a message with a fixed recipient, subject
 * and body, and with a log file from external storage attached.
 */
package uk.co.priraro.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;

import java.io.File;

@SuppressWarnings("deprecation")
class DebugEmailLogClickListener implements Preference.OnPreferenceClickListener {
	final DebugActivity debugActivity;

	DebugEmailLogClickListener(final DebugActivity activity) {
		this.debugActivity = activity;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "debug.logs@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Logs");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Log more");
		// The attachment is a file uri under the logs folder at the external storage root. Whether
		// that file exists is not checked here.
		emailIntent.putExtra(Intent.EXTRA_STREAM,
							 Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/logs/economist.log")));

		// The new-task flag is set on both the inner intent and the chooser that wraps it.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Intent test = Intent.createChooser(emailIntent, "Send mail...");
		test.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		debugActivity.startActivity(test);
		return true;
	}
}
