/*
 * Every getter except hasNowAccess forwards to PreferenceUtil, so the screens and the older code
 * read the same stored values. The light theme is the negation of the same night-mode value, so
 * isNightMode and isLightTheme always disagree. The Now flag is read and written here, directly in
 * the default shared preferences.
 */
package uk.co.priraro.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings read by the newer screens. Most are kept by PreferenceUtil; the Now access flag is
 * kept here.
 */
public class AppSettings {

	/**
	 * Key in the default shared preferences. An absent key reads as no access, because
	 * hasNowAccess defaults to false.
	 */
	private static final String NOW_ACCESS = "now_access";

	public static boolean isLoggedIn(Context context) {
		return PreferenceUtil.isLoggedIn(context);
	}

	public static boolean isNightMode(Context context) {
		return PreferenceUtil.isNightMode(context);
	}

	public static boolean isLightTheme(Context context) {
		return !PreferenceUtil.isNightMode(context);
	}

	public static String getSubscribeButtonLabel(Context context) {
		return PreferenceUtil.getSubscriptionButtonText(context);
	}

	public static String getSubscriptionText(Context context) {
		return PreferenceUtil.getSubscriptionText(context);
	}

	public static boolean hasNowAccess(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOW_ACCESS, false);
	}

	public static void setNowAccess(Context context, boolean access) {
		// commit() writes on the calling thread and blocks until the value is stored, unlike
		// apply().
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NOW_ACCESS, access).commit();
	}
}
