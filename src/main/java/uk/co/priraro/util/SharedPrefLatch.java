/*
 * Runs a task on a new background thread the first time a given preference key is checked, then
 * stores false under that key so later calls skip it.
 */
package uk.co.priraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefLatch
{
	public static void Latch(Context context, String latchName, Runnable r) {//Runs a runnable once per app
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as true, so the task runs once for each latch name until preferences
		// are cleared.
		if(sharedPrefs.getBoolean(latchName, true))
		{
			new Thread(r).start();

			sharedPrefs.edit()
					   .putBoolean(latchName, false)
					   .commit();
		}
	}
}
