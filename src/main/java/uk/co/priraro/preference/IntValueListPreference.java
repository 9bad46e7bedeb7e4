/*
 * Shows a normal list of strings but stores the chosen value in SharedPreferences as an int,
 * converting to and from String when saving and reading.
 */
package uk.co.priraro.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntValueListPreference extends ListPreference {

	public IntValueListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntValueListPreference(Context context) {
		super(context);
	}

	@Override
	protected boolean persistString(String value) {
		// "3" is saved as the int 3, null saves nothing and returns false, and a non-numeric value
		// throws NumberFormatException.
		return value == null ? false : persistInt(Integer.valueOf(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String value = defaultReturnValue;
		// Checks the key first, so an unsaved preference returns the caller's default string
		// rather than "0".
		if (getSharedPreferences().contains(getKey())) {
			int intValue = getPersistedInt(0);
			value = String.valueOf(intValue);
		}
		return value;
	}

}
