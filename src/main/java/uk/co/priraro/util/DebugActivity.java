package uk.co.priraro.util;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.service.IssueCleanUp;

/**
 * Debug settings: mail the log, verbose logging, re-download the auto-downloaded issue and delete
 * the newest edition.
 */
@SuppressWarnings("deprecation")
public class DebugActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.debug_pref);
		findPreference("debug_email_log").setOnPreferenceClickListener(new DebugEmailLogClickListener(this));
		findPreference("debug_verbose_log").setOnPreferenceClickListener(new DebugVerboseLogClickListener(this));
		findPreference("debug_redownload").setOnPreferenceClickListener(new DebugReDownloadClickListener(this));
		findPreference("debug_delete_last_entry").setOnPreferenceClickListener(new DebugDeleteLastEntryClickListener(this));
	}

	/** Removes the files of the newest edition, which resets it to not downloaded. */
	void deleteLastEntry() {
		Cursor cursor = getContentResolver().query(Economist.IssueEdition.URI, new String[] { "_id" }, null, null,
				"publication_date DESC");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					startService(IssueCleanUp.createIntent(cursor.getLong(0)));
				}
			} finally {
				cursor.close();
			}
		}
	}
}
