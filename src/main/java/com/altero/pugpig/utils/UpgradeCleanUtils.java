/*
 * Deletes legacy data on an AsyncTask background thread, in this order: all default shared
 * preferences, a directory under the external storage root, and a database found by name.
 */
package com.altero.pugpig.utils;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import uk.co.priraro.application.EconomistApplication;

import java.io.File;

public final class UpgradeCleanUtils {

	@SuppressWarnings({"UnusedDeclaration"})
	public static final String TAG = "UpgradeCleanUtils";

	static final String OLD_DB_NAME = "uk.co.priraro.db";
	static final String OLD_STORAGE_DIR = "com.priraro";

	public static void cleanOldData() {

		new SimpleAsyncTask() {

			@Override
			protected void run() {
				cleanPreferences();
				cleanStorage();
				cleanDatabase();
			}
		}.execute();
	}

	private static void cleanPreferences() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EconomistApplication.getContext()).edit();
		// clear() wipes every key in the default preferences, including the ones PreferenceUtils
		// writes, so running this after new values are stored would erase them.
		editor.clear();
		editor.apply();
	}

	private static void cleanStorage() {

		// All the old files living in the external storage root
		File oldFilesRootDir = new File(Environment.getExternalStorageDirectory(), OLD_STORAGE_DIR);

		try {
			// Any failure is logged and swallowed, so the database step still runs.
			FileUtils.deleteRecursive(oldFilesRootDir);
		} catch (Exception e) {
			Log.e(TAG, "Error while deleting old files on upgrade!", e);
		}
	}

	private static void cleanDatabase() {

		EconomistApplication.getContext().deleteDatabase(OLD_DB_NAME);
	}
}
