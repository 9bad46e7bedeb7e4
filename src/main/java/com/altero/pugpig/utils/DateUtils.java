package com.altero.pugpig.utils;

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
}
