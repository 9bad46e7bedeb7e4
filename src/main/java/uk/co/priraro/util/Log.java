/*
 * Each public method, plain or nested, goes through the one private log call. That call puts the
 * area name in front when one is given, appends the stack trace of any throwable and prints at the
 * given priority. The enabled checks only ask isLoggable, and the write methods print without
 * checking, so callers test first to skip building costly messages. The nested classes differ only
 * in their area label. Their checks use the same tag, so a single log property setting governs all
 * of them.
 */
package uk.co.priraro.util;

/**
 * Logger of the app over android.util.Log under the "Economist" tag. The level comes from
 * android.util.Log.isLoggable, so "setprop log.tag.Economist VERBOSE" turns verbose logging on.
 * The nested loggers write under the same tag with their area's name before the message.
 */
public class Log {

	private static final String TAG = "Economist";

	/**
	 * Example: area "Player" and msg "stop" give "[Player] stop". With no area, a null msg becomes
	 * the text "null" instead of failing.
	 */
	private static void log(int level, String area, String msg, Throwable t) {
		String text = area == null ? String.valueOf(msg) : "[" + area + "] " + msg;
		if (t != null) {
			// The trace goes on its own line inside the same println, so the message and trace
			// form one log entry.
			text = text + '\n' + android.util.Log.getStackTraceString(t);
		}
		// println writes at the given priority whatever isLoggable would answer.
		android.util.Log.println(level, TAG, text);
	}

	/**
	 * The answer depends on the device's log property for the shared tag, not on any state kept in
	 * this class.
	 */
	private static boolean enabled(int level) {
		return android.util.Log.isLoggable(TAG, level);
	}

	public static void v(String msg) {
		log(android.util.Log.VERBOSE, null, msg, null);
	}

	public static void d(String msg) {
		log(android.util.Log.DEBUG, null, msg, null);
	}

	public static void i(String msg) {
		log(android.util.Log.INFO, null, msg, null);
	}

	public static void i(String area, String msg) {
		log(android.util.Log.INFO, area, msg, null);
	}

	public static void w(String msg) {
		log(android.util.Log.WARN, null, msg, null);
	}

	public static void w(String msg, Throwable t) {
		log(android.util.Log.WARN, null, msg, t);
	}

	public static void e(String msg) {
		log(android.util.Log.ERROR, null, msg, null);
	}

	public static void e(String msg, Throwable t) {
		log(android.util.Log.ERROR, null, msg, t);
	}

	public static boolean verboseLoggingEnabled() {
		return enabled(android.util.Log.VERBOSE);
	}

	public static boolean infoLoggingEnabled() {
		return enabled(android.util.Log.INFO);
	}

	public static boolean errorLoggingEnabled() {
		return enabled(android.util.Log.ERROR);
	}

	public static class Database {
		/**
		 * Bracketed label put before each message of this area. The check methods below ignore it
		 * and ask about the shared tag.
		 */
		private static final String AREA = "Database";

		public static void v(String msg) {
			log(android.util.Log.VERBOSE, AREA, msg, null);
		}

		public static boolean verboseLoggingEnabled() {
			return enabled(android.util.Log.VERBOSE);
		}
	}

	public static class FileManager {
		private static final String AREA = "FileManager";

		public static void v(String msg) {
			log(android.util.Log.VERBOSE, AREA, msg, null);
		}

		public static void i(String msg) {
			log(android.util.Log.INFO, AREA, msg, null);
		}

		public static void e(String msg) {
			log(android.util.Log.ERROR, AREA, msg, null);
		}

		public static boolean verboseLoggingEnabled() {
			return enabled(android.util.Log.VERBOSE);
		}

		public static boolean infoLoggingEnabled() {
			return enabled(android.util.Log.INFO);
		}
	}

	public static class EditionLifecycle {
		private static final String AREA = "EditionLifecycle";

		public static void v(String msg) {
			log(android.util.Log.VERBOSE, AREA, msg, null);
		}

		public static void i(String msg) {
			log(android.util.Log.INFO, AREA, msg, null);
		}

		public static void w(String msg) {
			log(android.util.Log.WARN, AREA, msg, null);
		}

		public static void e(String msg) {
			log(android.util.Log.ERROR, AREA, msg, null);
		}

		public static void e(String msg, Throwable t) {
			log(android.util.Log.ERROR, AREA, msg, t);
		}

		public static boolean verboseLoggingEnabled() {
			return enabled(android.util.Log.VERBOSE);
		}

		public static boolean infoLoggingEnabled() {
			return enabled(android.util.Log.INFO);
		}

		public static boolean errorLoggingEnabled() {
			return enabled(android.util.Log.ERROR);
		}
	}

	public static class Player {
		private static final String AREA = "Player";

		public static void v(String msg) {
			log(android.util.Log.VERBOSE, AREA, msg, null);
		}

		public static void e(String msg) {
			log(android.util.Log.ERROR, AREA, msg, null);
		}

		public static boolean verboseLoggingEnabled() {
			return enabled(android.util.Log.VERBOSE);
		}
	}
}
