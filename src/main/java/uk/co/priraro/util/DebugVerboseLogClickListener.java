/*
 * Preference click handler that runs a shell setprop command to set one log tag to verbose level.
 * If the command cannot be started, it prints the stack trace. It reports the click as handled
 * either way.
 */
package uk.co.priraro.util;

import android.preference.Preference;

import java.io.IOException;

@SuppressWarnings("deprecation")
class DebugVerboseLogClickListener implements Preference.OnPreferenceClickListener {
	final DebugActivity debugActivity;

	DebugVerboseLogClickListener(final DebugActivity activity) {
		this.debugActivity = activity;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		Runtime runtime;
		try {
			runtime = Runtime.getRuntime();
			runtime.exec("setprop log.tag.Economist VERBOSE");
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return true;
	}
}
