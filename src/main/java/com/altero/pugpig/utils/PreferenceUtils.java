/*
 * Wraps the app's default SharedPreferences, opened through the application context, with typed
 * getters and with setters that commit synchronously. It also has helpers for an audio-user flag
 * and for Firebase property and topic values stored under prefixed keys.
 */
package com.altero.pugpig.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import uk.co.priraro.application.EconomistApplication;

import java.util.Set;

public class PreferenceUtils {

	public static final String PREF_AUDIO_USER = "audio_user";

	public static final String FIREBASE_PROPERTY_PREFIX = "firebase_property_";
	public static final String FIREBASE_TOPIC_PREFIX = "firebase_topic_";

	public static void clearAllFirebasePrefs(Context context) {

		// The keys are listed through the caller's context but removed through the
		// application-context preferences returned by sharedPreferences().
		Set<String> keys = PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet();

		SharedPreferences.Editor editor = sharedPreferences().edit();

		for (String key : keys) {

			// Empty keys are skipped, and only keys that start with either Firebase prefix are
			// removed, such as "firebase_topic_news".
			if (!TextUtils.isEmpty(key)) {

				if (key.startsWith(FIREBASE_PROPERTY_PREFIX) || key.startsWith(FIREBASE_TOPIC_PREFIX)) {

					editor.remove(key);
				}
			}
		}

		// A single commit applies all the removals together and writes synchronously.
		editor.commit();
	}

	public static boolean getAudioUser() {

		// Returns false until setAudioUser has stored true.
		return getBoolean(PREF_AUDIO_USER, false);
	}

	public static int getInt(String key, int defaultValue) {

		return sharedPreferences().getInt(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {

		return sharedPreferences().getLong(key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {

		return sharedPreferences().getBoolean(key, defaultValue);
	}

	public static String getString(String key, String defaultValue) {

		return sharedPreferences().getString(key, defaultValue);
	}

	public static Set<String> getStringSet(String key, Set<String> defaultValue) {

		return sharedPreferences().getStringSet(key, defaultValue);
	}

	public static void setAudioUser() {

		setBoolean(PREF_AUDIO_USER, true);
	}

	public static void setInt(String key, int value) {

		// commit() writes synchronously on the calling thread, and each setter opens its own
		// editor.
		sharedPreferences().edit().putInt(key, value).commit();
	}

	public static void setLong(String key, long value) {

		sharedPreferences().edit().putLong(key, value).commit();
	}

	public static void setBoolean(String key, boolean value) {

		sharedPreferences().edit().putBoolean(key, value).commit();
	}

	public static void setString(String key, String value) {

		sharedPreferences().edit().putString(key, value).commit();
	}

	public static void setStringSet(String key, Set<String> value) {

		sharedPreferences().edit().putStringSet(key, value).commit();
	}

	public static String getFirebaseSetProperty(String name) {

		// The key is the prefix plus the name, for example "firebase_property_plan". Returns null
		// when nothing has been stored under it.
		return getString(FIREBASE_PROPERTY_PREFIX  + name, null);
	}

	public static void setFirebaseSetProperty(String name, String value) {

		setString(FIREBASE_PROPERTY_PREFIX + name, value);
	}

	public static String getFirebaseSubscribedTopic(String topic) {

		return getString(FIREBASE_TOPIC_PREFIX + topic, null);
	}

	public static void setFirebaseSubscribedTopic(String topic, String value) {

		setString(FIREBASE_TOPIC_PREFIX + topic, value);
	}

	/**
	 * Every accessor goes through this method, so the application context must be available before
	 * any call.
	 */
	private static SharedPreferences sharedPreferences() {

		return PreferenceManager.getDefaultSharedPreferences(EconomistApplication.getContext());
	}
}
