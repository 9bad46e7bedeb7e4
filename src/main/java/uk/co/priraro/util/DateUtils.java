/*
 * Formats dates as strings using shared formatters fixed to GMT: hour of day, time of day, and a
 * compact day-month-year date. It also finds the Saturday on or after a given date.
 */
package uk.co.priraro.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * The formatters are created once and reused by every call. The static block pins all three to
	 * GMT, so the output does not depend on the device time zone.
	 */
	private static final SimpleDateFormat HOUR_FORMATTER = new SimpleDateFormat("HH");
	private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("ddMMMyyyy");

	static {
		HOUR_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}

	public static String getLocalHourOfTheDay(final Date date) {
		return HOUR_FORMATTER.format(date);
	}

	/**
	 * Steps forward one day at a time until it reaches Saturday. A Saturday stays the same day, a
	 * Wednesday moves three days on, and a Sunday moves six. The weekday is judged in the
	 * calendar's default zone, and the result is then formatted in GMT.
	 */
	public static String getGmtDateOfTheFirstSaturday(final Date date) {
		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}
		return getGmtBaseDate(cal.getTime());
	}

	public static String getGmtBaseDate(final Date date) {
		return DATE_FORMATTER.format(date);
	}

	public static String getGmtTime(final Date date) {
		return TIME_FORMATTER.format(date);
	}
}
