/*
 * Preference click handler for the debug screen: it asks the owning debug activity to delete its
 * last entry and reports the click as handled.
 */
package uk.co.priraro.util;

import android.preference.Preference;

@SuppressWarnings("deprecation")
class DebugDeleteLastEntryClickListener implements Preference.OnPreferenceClickListener {
	final DebugActivity debugActivity;

	DebugDeleteLastEntryClickListener(final DebugActivity activity) {
		this.debugActivity = activity;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		debugActivity.deleteLastEntry();
		return true;
	}

}
