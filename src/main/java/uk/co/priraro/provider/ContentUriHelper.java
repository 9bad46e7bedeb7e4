package uk.co.priraro.provider;

import android.net.Uri;

import java.util.List;

public class ContentUriHelper {

	/**
	 * The id that follows the path of base in data: base ".../edition" and data ".../edition/42/x"
	 * give 42. A data URI outside base, or without a numeric id there, throws
	 * IllegalArgumentException.
	 */
	public static long getIdFromUri(Uri base, Uri data) {
		List<String> baseSegments = base.getPathSegments();
		List<String> segments = data.getPathSegments();
		if (segments.size() <= baseSegments.size() || !segments.subList(0, baseSegments.size()).equals(baseSegments)
				|| !String.valueOf(base.getAuthority()).equals(String.valueOf(data.getAuthority()))) {
			throw new IllegalArgumentException(data + " is not under " + base);
		}
		try {
			return Long.parseLong(segments.get(baseSegments.size()));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("No id after " + base + " in " + data, e);
		}
	}
}
