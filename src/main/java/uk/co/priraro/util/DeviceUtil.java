/*
 * Static helpers that report device and app details as plain values: the secure device id, OS
 * release, SDK level and codename, manufacturer and model, app version name, the first Google
 * account name, and whether the tablet layout applies. Each reads platform or resource state when
 * called and keeps nothing between calls.
 */
package uk.co.priraro.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.mutualmobile.androidshared.utils.MMLogger;

import uk.co.priraro.R;

public class DeviceUtil {

	/**
	 * The names of these constants are the exact strings returned by getDeviceType.
	 */
	private enum PhoneTablet { Smartphone, Tablet }

	/**
	 * @param context
	 * @return the device ID, or a string of zeros when none is available
	 */
	public static String getAndroidID(final Context context) {
		String UDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (UDID == null) {
			UDID = "0000000000000000";
		}
		return UDID;
	}

	public static String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getAppVersion(final Context context) {
		String appVersion;
		try {
			// The version name comes from this app's own package info. If the lookup fails, the
			// failure is logged and an empty string is returned.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			appVersion = "";
			MMLogger.logError(context.getClass().getSimpleName(), "Error Getting Version Name", e);
		}
		return appVersion;
	}

	public static String getPrimaryGoogleAccount(final Context context) {

		String accountAddress = "";

		final AccountManager am = AccountManager.get(context);
		// Accounts are scanned in the order the account manager returns them, and the first with
		// type "com.google" wins. If there is none, the result stays empty.
		final Account[] accounts = am.getAccounts();

		for (final Account ac : accounts) {
			if (ac.type.equals("com.google")) {
				accountAddress = ac.name;
				break;
			}
		}
		return accountAddress;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static int getDeviceSDKInt() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceCodeName() {
		return Build.VERSION.CODENAME;
	}

	public static String getDeviceType(final Context context) {

		String result = PhoneTablet.Smartphone.name();
		// A null context gives the smartphone value instead of failing; otherwise the tablet_ui
		// boolean resource decides.
		if (context != null && context.getResources().getBoolean(R.bool.tablet_ui)) {
			result = PhoneTablet.Tablet.name();
		}
		return result;
	}
}
