package com.altero.pugpig.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for date/time-related conversions.
 */
public final class DateUtils {

	public interface Format {

		String yyyyMMdd = "yyyyMMdd";
	}

	private static final TimeZone tzUTC = TimeZone.getTimeZone("UTC");

	/**
	 * A new formatter per call means no formatter state is shared between threads.
	 */
	public static String getFormattedDate(Date date, String format) {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
		// UTC keeps the output independent of the device time zone.
		simpleDateFormat.setTimeZone(tzUTC);

		return simpleDateFormat.format(date);
	}

	/**
	 * Reads an HTTP date header value in any of the three HTTP/1.1 forms (RFC 1123, RFC 850,
	 * asctime); null when it is none of them.
	 */
	public static Date dateWithHTTPDTFString(String value) {
		for (String format : new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" }) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
			simpleDateFormat.setTimeZone(tzUTC);
			ParsePosition position = new ParsePosition(0);
			Date date = simpleDateFormat.parse(value.trim(), position);
			if (date != null && position.getIndex() == value.trim().length()) {
				return date;
			}
		}
		return null;
	}
}
