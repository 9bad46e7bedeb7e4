package com.altero.pugpig.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.util.DeviceUtil;

/**
 * Device and app facts for analytics and requests: the older DeviceUtil's (Android ID, app and OS
 * version, model, device type) plus the ones below.
 */
public class DeviceUtils extends DeviceUtil {

	/**
	 * E.g. "3.4.1 (341)"; an empty string when the package info cannot be read.
	 */
	public static String getAppVersionWithCode(final Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
			return String.format(Locale.US, "%s (%d)", info.versionName, code);
		} catch (final PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The package name of the store that installed the app, or an empty string (e.g. when it
	 * was installed by hand).
	 */
	public static String getInstallerSource() {
		Context context = EconomistApplication.getContext();
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return installer == null ? "" : installer;
	}

	public static String getLocaleCountry(final Context context) {
		return locale(context).getCountry();
	}

	public static String getLocaleLanguage(final Context context) {
		return locale(context).getLanguage();
	}

	private static Locale locale(final Context context) {
		return context.getResources().getConfiguration().getLocales().get(0);
	}
}
