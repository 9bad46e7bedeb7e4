// Stand-in for novoda's sqliteprovider library (novoda.lib.sqliteprovider.util.UriUtils), which no
// package registry serves. Written from its caller, EconomistProvider.insert.
package novoda.lib.sqliteprovider.util;

import android.net.Uri;

import java.util.List;

public class UriUtils {

	/**
	 * The collection (table) name of a URI: its last segment, or the one before it when the last
	 * is a numeric item id. "content://a/section" and "content://a/section/7" both give "section".
	 */
	public static String getItemDirID(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) {
			return null;
		}
		String last = segments.get(segments.size() - 1);
		if (segments.size() > 1 && last.matches("\\d+")) {
			return segments.get(segments.size() - 2);
		}
		return last;
	}
}
