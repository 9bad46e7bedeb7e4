package uk.co.priraro.util;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Common set-up of the newer screens: title and Up button, and the day or night theme.
 */
public class ActivityHelper {

	public static void initActivity(Activity activity) {
		initActivity(activity, activity.getTitle().toString());
	}

	/**
	 * Sets the title and, when the screen has an action bar, shows Up on it.
	 */
	public static void initActivity(Activity activity, String title) {
		activity.setTitle(title);
		if (activity instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * Light is the day theme, otherwise the night one. A change recreates the activity.
	 */
	public static void applyTheme(Activity activity, boolean light) {
		if (activity instanceof AppCompatActivity) {
			((AppCompatActivity) activity).getDelegate().setLocalNightMode(
					light ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
		}
	}
}
